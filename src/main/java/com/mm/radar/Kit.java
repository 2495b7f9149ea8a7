/*
 * Base class for monitoring tools. start() refuses a second start while the running flag is set,
 * otherwise sets the flag, logs the kit type and calls the subclass's innerStart(). stop() only
 * clears the flag, so a stopped kit can be started again and innerStart runs once more. recordLog
 * hands a finished log to the shared RadarLogManager.
 */
package com.mm.radar;

import com.mm.radar.log.RadarLogManager;
import com.mm.radar.util.RadarDebugger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 性能检测工具基类
 */

public abstract class Kit {

    public
    @Type
    abstract int getType();

    private boolean isRunning = false;

    /**
     * Source-only retention, so the marker on getType exists only at compile time; it lists no
     * allowed values itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * 开启工具监控
     */
    public final void start() {
        if (isRunning) {
            RadarDebugger.e(getClass().getSimpleName() + " 已经开启，不要重复开启!!!");
            return;
        }

        isRunning = true;
        RadarDebugger.d("start kit: " + getType());
        innerStart();
    }

    /**
     * 停止工具
     */
    public void stop() {
        isRunning = false;
    }

    /**
     * 是否正在执行
     */
    public boolean isRunning() {
        return isRunning;
    }

    protected abstract void innerStart();

    protected final void recordLog(IRadarLog log) {
        RadarLogManager.getInstance().add(log);
    }

    /**
     * 卡顿统计
     */
    public static final int TYPE_LAG = 1;
    /**
     * 页面测速
     */
    public static final int TYPE_PAGE_SPEED = 2;
    /**
     * ANR检测
     */
    public static final int TYPE_ANR = 3;
    /**
     * 内存检测
     */
    public static final int TYPE_MEMORY_ALERT = 4;
    /**
     * 内存泄露检测
     */
    public static final int TYPE_MEMORY_LEAK = 5;

}
