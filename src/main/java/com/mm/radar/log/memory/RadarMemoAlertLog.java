/*
 * Carries one memory alert: the page name and page path, total and current RAM, and which memory
 * kind triggered it. All of these are fixed at construction and written by toJson as flat JSON
 * fields.
 */
package com.mm.radar.log.memory;

import static com.mm.radar.ApmStrategyKt.TYPE_MEMORY_ALERT;

import com.mm.radar.IRadarLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RadarMemoAlertLog extends IRadarLog {

    /**
     * Expected values for memoryType; the constructor stores the given int without checking it
     * against these.
     */
    public static final int TYPE_JAVA = 1;
    public static final int TYPE_NATIVE = 2;

    /**
     * 总共可用内存
     */
    private long totalRam;

    private long currentRam;

    private String pageName;

    private JSONArray pagePath;

    private int memoryType;

    RadarMemoAlertLog(String pageName, long totalRam, long currentRam, int type, JSONArray pagePath) {
        this.pageName = pageName;
        this.totalRam = totalRam;
        this.currentRam = currentRam;
        memoryType = type;
        this.pagePath = pagePath;
    }


    public long getCurrentRam() {
        return currentRam;
    }

    public int getMemoryType() {
        return memoryType;
    }

    @Override
    public JSONObject toJson() {
        JSONObject baseObj = super.toJson();
        try {
            baseObj.put("pageName", pageName);
            baseObj.put("totalRam", totalRam);
            baseObj.put("currentRam", currentRam);
            baseObj.put("pagePath", pagePath);
            baseObj.put("memoryType", memoryType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseObj;
    }

    /**
     * Reports the log kind, which is separate from memoryType; memoryType tells Java memory from
     * native memory.
     */
    @Override
    public int getType() {
        return TYPE_MEMORY_ALERT;
    }
}
