/*
 * Measures how long one page takes to appear, in wall-clock milliseconds. onBeforeCreate must run
 * first, because it sets the start time. onAfterResume then records the create time, measure and
 * layout times add up over any number of calls, and onDrawFinished records the draw cost and the
 * end time. toJson writes these phases with the total and, when traces were set, saves them to a
 * stack file named by the log id.
 */
package com.mm.radar.log.pagespeed;

import static com.mm.radar.ApmStrategyKt.TYPE_PAGE_SPEED;

import android.text.TextUtils;

import com.mm.radar.IRadarLog;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarIOUtils;
import com.mm.radar.util.RadarUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageTimeLog extends IRadarLog {

    private long startTime;

    private long createTime;

    /**
     * Starts at 0 and only grows, since addMeasureTime adds each pass rather than replacing the
     * total.
     */
    private long measureTime = 0;

    private long layoutTime = 0;

    private long drawTime = 0;

    private long endTime;

    private String pageName;

    /**
     * 页面栈信息
     */
    private JSONArray pagePath;

    /**
     * Only set and read by callers; it is separate from the log id used to name the stack file.
     */
    private long id;

    /**
     * 存储的堆栈信息
     */
    private List<StackTraceElement[]> mStackTraceElements;

    /**
     * 存储到本地文件的内容
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("pageName", pageName);
            jsonObject.put("totalTime", totalTime());
            jsonObject.put("pagePath", pagePath);
            jsonObject.put("create", createTime);
            jsonObject.put("measure", measureTime);
            jsonObject.put("layout", layoutTime);
            jsonObject.put("draw", drawTime);
            String stackFileName = saveStackTrace();
            if (!TextUtils.isEmpty(stackFileName)) {
                jsonObject.put("stackfile", stackFileName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    void setPageName(String pageName) {
        this.pageName = pageName;
    }

    void onBeforeCreate() {
        startTime = System.currentTimeMillis();
    }

    void onAfterResume() {
        // Time from onBeforeCreate to now, e.g. start 1000 and resume 1300 give 300; without
        // onBeforeCreate, startTime is 0 and this gives the raw clock value.
        createTime = System.currentTimeMillis() - this.startTime;
        RadarDebugger.d("PageTimeLog-onAfterResume " + createTime);
    }

    public void setPagePath(JSONArray pagePath) {
        this.pagePath = pagePath;
    }

    public JSONArray getPagePath() {
        return pagePath;
    }

    void addMeasureTime(long measureTime) {
        this.measureTime = this.measureTime + measureTime;
        RadarDebugger.d("PageTimeLog-addMeasureTime " + measureTime + "/" + this.measureTime);
    }

    void addLayoutTime(long time) {
        this.layoutTime = this.layoutTime + time;
        RadarDebugger.d("PageTimeLog-onLayout " + layoutTime);
    }

    void onDrawFinished(long cost) {
        // Overwrites rather than adds, so only the last draw cost is kept; endTime also moves on
        // each call.
        this.drawTime = cost;
        this.endTime = System.currentTimeMillis();
        RadarDebugger.d("PageTimeLog-onDraw " + cost + "  total=" + (endTime - startTime));
    }

    /**
     * 耗时的主要方法
     */
    public long totalTime() {
        // E.g. start 1000 and draw finished at 1500 give 500; before onDrawFinished, endTime is 0,
        // so the result is negative.
        return endTime - startTime;
    }

    @Override
    public int getType() {
        return TYPE_PAGE_SPEED;
    }

    /**
     * 存储的堆栈信息
     */
    public void setStackTraceElements(List<StackTraceElement[]> stackTraceElements) {
        this.mStackTraceElements = stackTraceElements;
    }

    private String saveStackTrace() {
        if (mStackTraceElements == null) {
            return null;
        }
        String fileName = null;
        File logFile = new File(RadarFileConfig.getStackDir(), getLogId());
        if (RadarIOUtils.writeStr(logFile, RadarUtil.buildBacktrace(mStackTraceElements), false)) {
            fileName = logFile.getName();
        } else {
            logFile.delete();
        }
        RadarDebugger.d("LogWriterImpl--PageTimeLog 保持堆栈 " + logFile.getAbsolutePath() + " file-size:" + logFile.length());
        return fileName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
