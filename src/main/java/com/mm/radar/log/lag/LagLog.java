/*
 * Records one blocking episode: its start and end times, the page name and page path at that time,
 * a CPU rate and a list of captured stack traces. A caller creates it with the start time and
 * fills in the rest through the setters. toJson then turns it into a JSON record. As a side
 * effect, toJson writes the traces to a file in the stack directory named by the log id, and adds
 * that file's name under "stackfile" only when the write succeeded.
 */
package com.mm.radar.log.lag;

import static com.mm.radar.ApmStrategyKt.TYPE_LAG;

import android.text.TextUtils;

import com.mm.radar.IRadarLog;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarIOUtils;
import com.mm.radar.util.RadarUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LagLog extends IRadarLog {
    /**
     * 阻塞开始时间
     */
    private long blockStartTime;
    /**
     * 阻塞结束时间
     */
    private long blockEndTime;

    /**
     * 保存的信息，通过完整的trace trace[]
     */
    private List<StackTraceElement[]> stackTraceElements;
    /**
     * 完整页面名
     */
    private String pageName;
    /**
     * 页面栈信息
     */
    private JSONArray pagePath;

    /**
     * cpu的即时使用率
     */
    private float cpuRate;

    /**
     * Only the start time is set here; blockEndTime stays 0 until setBlockEndTime is called, so
     * blockTime is negative before then.
     */
    LagLog(long blockStartTime) {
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
            jsonObject.put("cpuRate", cpuRate);
            // Each toJson call writes the stack file again; a null return leaves "stackfile" out
            // of the record.
            String stackFileName = saveLagInfo();
            if (!TextUtils.isEmpty(stackFileName)) {
                jsonObject.put("stackfile", stackFileName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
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

    public JSONArray getPagePath() {
        return pagePath;
    }

    /**
     * Returns only the file name, not its path, or null when no traces were set or the write
     * failed.
     */
    private String saveLagInfo() {

        if (stackTraceElements == null) {
            return null;
        }
        String fileName = null;
        File logFile = new File(RadarFileConfig.getStackDir(), getLogId());
        if (RadarIOUtils.writeStr(logFile, RadarUtil.buildBacktrace(stackTraceElements), false)) {
            fileName = logFile.getName();
        } else {
            // A failed write may leave a partial file, so it is removed; the debug line below then
            // shows size 0, since File.length gives 0 for a missing file.
            logFile.delete();
        }
        RadarDebugger.d("LogWriterImpl--LagLog 保持堆栈 " + logFile.getAbsolutePath() + " file-size:" + logFile.length());
        return fileName;
    }

    /**
     * 耗时的主要方法
     */
    public long blockTime() {
        // Difference of the two stored times, e.g. start 1000 and end 1250 give 250; the unit is
        // whatever the caller passed to the setters.
        return blockEndTime - blockStartTime;
    }

    @Override
    public int getType() {
        return TYPE_LAG;
    }

    public long getBlockStartTime() {
        return blockStartTime;
    }

    public long getBlockEndTime() {
        return blockEndTime;
    }

    public float getCpuRate() {
        return cpuRate;
    }

    /**
     * 存储的堆栈信息
     */
    public void setStackTraceElements(List<StackTraceElement[]> stackTraceElements) {
        this.stackTraceElements = stackTraceElements;
    }

    public String getPageName() {
        return pageName;
    }

    public void setCpuRate(float cpuRate) {
        this.cpuRate = cpuRate;
    }
}
