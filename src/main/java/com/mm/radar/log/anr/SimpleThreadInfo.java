/*
 * A small thread description used as the key of stack maps, built either from a live Thread or
 * from fields parsed out of a trace file. It does not override equals or hashCode, so two
 * instances with equal values are separate map keys.
 */
package com.mm.radar.log.anr;

import com.mm.radar.util.RadarUtil;

public class SimpleThreadInfo {
    private String name;
    private long id;
    private String threadInfo;
    private boolean isMainThread;

    public SimpleThreadInfo(Thread thread, boolean isMainThread) {
        this(thread.getName(), thread.getId(), RadarUtil.buildThreadInfo(thread.getPriority(),
                thread.getState().toString(), thread.getId()), isMainThread);
    }

    public SimpleThreadInfo(String name, long id, String threadInfo, boolean isMainThread) {
        this.name = name;
        this.id = id;
        this.threadInfo = threadInfo;
        this.isMainThread = isMainThread;
    }

    /**
     * This is mutable so the file parser can mark the main thread after its header has already
     * been read.
     */
    public void setMainThread(boolean mainThread) {
        isMainThread = mainThread;
    }

    public boolean isMainThread() {
        return isMainThread;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getThreadInfo() {
        return threadInfo;
    }
}
