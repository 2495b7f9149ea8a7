/*
 * Records one blocking episode like LagLog, but with a single ThreadInfo instead of a list of
 * traces, and with no CPU rate. toJson writes the page name, the duration and the page path. It
 * then serializes the thread info as a one-element JSON array into a file in the stack directory
 * named by the log id, and adds "stackfile" only when that file was written.
 */
package com.mm.radar.log.lag;

import static com.mm.radar.ApmStrategyKt.TYPE_LAG;

import android.text.TextUtils;

import com.mm.radar.IRadarLog;
import com.mm.radar.ThreadInfo;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarIOUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LagSingleStackLog extends IRadarLog {
    /**
     * 阻塞开始时间
     */
    private long blockStartTime;
    /**
     * 阻塞结束时间
     */
    private long blockEndTime;

    private ThreadInfo threadInfo;

    /**
     * 完整页面名
     */
    private String pageName;
    /**
     * 页面栈信息
     */
    private JSONArray pagePath;


    /**
     * blockEndTime stays 0 until it is set, so blockTime is negative until setBlockEndTime runs.
     */
    LagSingleStackLog(long blockStartTime) {
        this.blockStartTime = blockStartTime;
    }

    /**
     * 存储到本地文件的内容
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("pageName", pageName);
            jsonObject.put("totalTime", blockTime());
            jsonObject.put("pagePath", pagePath);
            // Writes the stack file on each call; null from it means there was no thread info, no
            // stack JSON, or a failed write.
            String stackFileName = saveLogStackInfo();
            if (!TextUtils.isEmpty(stackFileName)) {
                jsonObject.put("stackfile", stackFileName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setThreadInfo(ThreadInfo threadInfo) {
        this.threadInfo = threadInfo;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * 开始时间
     */
    public void setBlockStartTime(long blockStartTime) {
        this.blockStartTime = blockStartTime;
    }

    /**
     * 结束时间
     */
    public void setBlockEndTime(long blockEndTime) {
        this.blockEndTime = blockEndTime;
    }

    public void setPagePath(JSONArray pagePath) {
        this.pagePath = pagePath;
    }

    /**
     * Returns the written file's name, or null; a failed write deletes the file so that no partial
     * stack file is left behind.
     */
    private String saveLogStackInfo() {
        if (threadInfo == null) {
            return null;
        }
        JSONArray stackJson = getStackJson();
        if (stackJson == null || stackJson.length() == 0) {
            RadarDebugger.e("LogWriterImpl--saveLogStackInfo empty stack-json-array");
            return null;
        }
        String fileName = null;
        File logFile = new File(RadarFileConfig.getStackDir(), getLogId());
        if (RadarIOUtils.writeStr(logFile, stackJson.toString(), false)) {
            fileName = logFile.getName();
        } else {
            logFile.delete();
        }
        RadarDebugger.d("LogWriterImpl--saveLogStackInfo 保持堆栈 " + logFile.getAbsolutePath() + " file-size:" + logFile.length());
        return fileName;
    }


    /**
     * Builds a fresh array holding exactly one element, the thread info's JSON form; returns null
     * when no thread info was set, so callers must check for null.
     */
    public JSONArray getStackJson() {
        if (threadInfo == null) {
            return null;
        }
        JSONArray stackJson = new JSONArray();
        JSONObject jsonObject = threadInfo.toJson();
        //存储json数组
        stackJson.put(jsonObject);

        return stackJson;
    }

    /**
     * 耗时的主要方法
     */
    long blockTime() {
        // Package-private here, unlike in LagLog; e.g. start 1000 and end 1400 give 400.
        return blockEndTime - blockStartTime;
    }

    @Override
    public int getType() {
        return TYPE_LAG;
    }


}
