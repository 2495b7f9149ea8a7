/*
 * Turns an ANR into a log record of type TYPE_ANR. CPU rates, page name and page path go into the
 * inherited mJSONObject as soon as their setters run. The thread stacks and raw message are
 * written to files in the stack directory only when toJson() runs, and only the file names go into
 * the JSON. recordAnr ties the flow together: it snapshots all stacks, parses the message through
 * ANRUtil, fills the log and hands it to RadarLogManager. setAnr must be called before toJson, or
 * no files are written.
 */
package com.mm.radar.log.anr;

import static com.mm.radar.ApmStrategyKt.TYPE_ANR;

import android.text.TextUtils;

import com.mm.radar.IRadarLog;
import com.mm.radar.IStackTraceProvider;
import com.mm.radar.ThreadInfo;
import com.mm.radar.log.RadarLogManager;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarIOUtils;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ANRLog extends IRadarLog {

    private ANR anr;

    public ANRLog() {
        super();
        try {
            // This fixed value is put at construction, so every ANRLog, including NativeANRLog,
            // carries it.
            mJSONObject.put("totalTime", 5000);
        } catch (JSONException e) {
            RadarDebugger.printErrStackTrace(e);
        }
    }

    @Override
    public int getType() {
        return TYPE_ANR;
    }

    /**
     * Each call writes files as a side effect. The stack file is named by getLogId(), so repeated
     * calls reuse one name, while the message file gets a new random UUID name every time. A key
     * is added only when its file was written. A JSONException is logged, and the partly filled
     * json is still returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            String stackFileName = saveLogStackInfo();
            if (!TextUtils.isEmpty(stackFileName)) {
                json.put("stackfile", stackFileName);
            }

            String anrMessageFileName = saveANRMessage();
            if (!TextUtils.isEmpty(anrMessageFileName)) {
                json.put("anrMessageText", anrMessageFileName);
            }

        } catch (JSONException e) {
            RadarDebugger.printStackTraces(e);
        }
        return json;
    }

    /**
     * Returns null without touching disk when there is no ANR or no message. If the write fails,
     * the file is removed and null is returned, so toJson leaves out anrMessageText. The debug
     * line is logged either way.
     */
    private String saveANRMessage() {
        if (anr == null || anr.getANRMessage() == null) {
            return null;
        }
        String anrMessageFileName = null;
        File textFile = new File(RadarFileConfig.getStackDir(), UUID.randomUUID().toString());
        if (RadarIOUtils.writeStr(textFile, anr.getANRMessage(), false)) {
            anrMessageFileName = textFile.getName();
        } else {
            textFile.delete();
        }
        RadarDebugger.d("LogWriterImpl--saveLogStackInfo 保持堆栈 "
                + textFile.getAbsolutePath() + " file-size:" + textFile.length());
        return anrMessageFileName;
    }

    private String saveLogStackInfo() {
        if (anr == null) {
            return null;
        }
        JSONArray jsonArray = getStackJson();
        // A provider that yields no threads produces no file and no stackfile key.
        if (jsonArray == null || jsonArray.length() == 0) {
            RadarDebugger.e("LogWriterImpl--saveLogStackInfo empty stack-json-array");
            return null;
        } else {
            String fileName = null;
            File file = new File(RadarFileConfig.getStackDir(), getLogId());
            if (RadarIOUtils.writeStr(file, jsonArray.toString(), false)) {
                fileName = file.getName();
            } else {
                file.delete();
            }
            RadarDebugger.d("LogWriterImpl--saveLogStackInfo 保持堆栈 "
                    + file.getAbsolutePath() + " file-size:" + file.length());
            return fileName;
        }
    }

    /**
     * Builds one JSON object per thread through ThreadInfo, in map iteration order, except that
     * the main thread is moved to index 0 and is the only one given the reason. Returns null when
     * no ANR is set.
     */
    public JSONArray getStackJson() {
        if (anr == null) {
            return null;
        }
        JSONArray result = new JSONArray();
        Map<SimpleThreadInfo, IStackTraceProvider> stackTraceProviderMap =
                anr.getAllStackInfo().getStackTraceProviderMap();
        Set<Map.Entry<SimpleThreadInfo, IStackTraceProvider>> set = stackTraceProviderMap.entrySet();
        JSONObject mainThreadJsonObject = null;
        for (Map.Entry<SimpleThreadInfo, IStackTraceProvider> entry : set) {
            SimpleThreadInfo simpleThreadInfo = entry.getKey();
            IStackTraceProvider stackTraceProvider = entry.getValue();
            if (simpleThreadInfo.isMainThread()) {
                mainThreadJsonObject = new ThreadInfo(simpleThreadInfo.getName(),
                        simpleThreadInfo.getId(), simpleThreadInfo.getThreadInfo(), stackTraceProvider).toJson();
                if (!TextUtils.isEmpty(anr.getReason())) {
                    try {
                        mainThreadJsonObject.put("reason", "" + anr.getReason());
                    } catch (JSONException e) {
                        RadarDebugger.printStackTraces(e);
                    }
                }
                // With ANRStackTraceProvider the main thread is the first map entry, so this
                // branch is taken. The swap below handles the file provider's HashMap, whose order
                // is not fixed.
                if (result.length() == 0) {
                    result.put(mainThreadJsonObject);
                    continue;
                }
                // the main thread always goes first
                try {
                    // JSONArray has no insert, so the current first entry is overwritten and then
                    // appended at the end. For example, [A, B] followed by main thread M gives [M,
                    // B, A].
                    Object oldFirst = result.get(0);
                    result.put(0, mainThreadJsonObject);
                    result.put(oldFirst);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                JSONObject jsonObject = new ThreadInfo(simpleThreadInfo.getName(), simpleThreadInfo
                        .getId(), simpleThreadInfo.getThreadInfo(), stackTraceProvider).toJson();
                result.put(jsonObject);
            }
        }
        return result;
    }

    /**
     * A null ANR is accepted. Both CPU rates are then written as 0.0 and toJson writes no files,
     * which is what happens when NativeANRLog passes null through configANRLog.
     */
    public void setAnr(ANR anr) {
        this.anr = anr;
        try {
            mJSONObject.put("cpuRateBefore", anr == null ? 0.0 : anr.getCpuRateBefore());
            mJSONObject.put("cpuRateAfter",
                    anr == null ? 0.0 : anr.getCpuRateAfter());
        } catch (JSONException e) {
            RadarDebugger.printErrStackTrace(e);
        }
    }

    public void setPageName(String pageName) {
        try {
            mJSONObject.put("pageName", pageName);
        } catch (JSONException e) {
            RadarDebugger.printErrStackTrace(e);
        }
    }

    public void setPagePath(JSONArray pagePath) {
        try {
            mJSONObject.put("pagePath", pagePath);
        } catch (JSONException e) {
            RadarDebugger.printErrStackTrace(e);
        }
    }

    /**
     * Stacks are snapshotted here, at call time, before the message is parsed. Only an ANR
     * reporting isAvailable() is queued with RadarLogManager, and its page data is filled in by
     * ANRUtil.configANRLog.
     */
    public static void recordAnr(String message) {
        ANR anr = ANRUtil.ConfirmANR(message, new
                ANRStackTraceProvider(Thread.getAllStackTraces()));
        RadarDebugger.d("onAppNotResponding, check ANR error");
        if (anr.isAvailable()) {
            ANRLog anrLog = new ANRLog();
            ANRUtil.configANRLog(anrLog, anr);
            RadarLogManager.getInstance().add(anrLog);
        } else {
            RadarDebugger.d("do not find ANR Message");
        }
    }

}
