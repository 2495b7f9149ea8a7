/*
 * Reports one detected memory leak. The static reportLeak builds the log from the leak trace, the
 * page path taken from PageManager at that moment, and the page name, then hands it to
 * RadarLogManager. When toJson runs, it writes the page path. If a leak trace was set, it also
 * saves that trace to a file in the stack directory named by the log id and adds the file's name
 * under "leakedFile".
 */
package com.mm.radar.log.memory;

import static com.mm.radar.ApmStrategyKt.TYPE_MEMORY_LEAK;

import android.text.TextUtils;

import com.mm.radar.IRadarLog;
import com.mm.radar.log.RadarLogManager;
import com.mm.radar.pagepath.PageManager;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarIOUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarMemoLeakLog extends IRadarLog {

    private JSONArray pagePath;
    private JSONArray leakTrace;

    RadarMemoLeakLog() {
    }


    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put("pagePath", pagePath);
            // A JSONException from the serializer is caught below, which leaves the record with
            // pagePath but no leakedFile.
            String fileName = serializeLeakData();
            if (!TextUtils.isEmpty(fileName)) {
                jsonObject.put("leakedFile", fileName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Wraps the trace as [{"leakList": trace}] and writes that text to the file. Returns the file
     * name, or null when no trace was set or the write failed.
     */
    private String serializeLeakData() throws JSONException {
        if (leakTrace == null) {
            return null;
        }
        JSONArray stackJson = new JSONArray();
        JSONObject stackObj = new JSONObject();
        stackObj.put("leakList", leakTrace);
        stackJson.put(stackObj);

        RadarDebugger.e("泄露啦！！！");
        RadarDebugger.e(stackJson.toString());
        //存储json数组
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


    public void setLeakTrace(JSONArray leakTraceArray) {
        this.leakTrace = leakTraceArray;
    }

    public void setPagePath(JSONArray pagePath) {
        this.pagePath = pagePath;
    }

    @Override
    public int getType() {
        return TYPE_MEMORY_LEAK;
    }

    /**
     * 上报内存泄漏
     */
    public static void reportLeak(String pageName, JSONArray leakTrace) {
        // The page path is read when the leak is reported, not later when the log is serialized.
        RadarMemoLeakLog log = new RadarMemoLeakLog();
        log.setLeakTrace(leakTrace);
        log.setPagePath(PageManager.getInstance().getAllPaths());
        log.setCompletePageName(pageName);
        RadarLogManager.getInstance()
                .add(log);
    }
}
