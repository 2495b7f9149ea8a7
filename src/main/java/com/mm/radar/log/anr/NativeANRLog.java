/*
 * An ANRLog variant whose basic information is kept in a JSON file and applied to the log later.
 * saveBasicInfo records page and basic info, with no ANR, into a per-log directory and moves a
 * temporary trace file next to it. rewriteInfo loads that JSON back into this log.
 */
package com.mm.radar.log.anr;

import com.mm.radar.log.BasicInfoLogInterceptor;
import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarFileConfig;
import com.mm.radar.util.RadarIOUtils;

import java.io.File;

import org.json.JSONObject;

public class NativeANRLog extends ANRLog {

    private static final String BASIC_INFO_FILE_NAME = "basic.json";

    private final File mBasicInfoFile;

    public NativeANRLog(File basicInfoFile) {
        mBasicInfoFile = basicInfoFile;
    }

    /**
     * If reading or parsing the file throws, the exception is logged and rewriteInfo(JSONObject)
     * is not called.
     */
    public void rewriteInfo() {
        try {
            final String basicInfoStr = RadarIOUtils.readStr(mBasicInfoFile);
            rewriteInfo(new JSONObject(basicInfoStr));
        } catch (Exception e) {
            RadarDebugger.printErrStackTrace(e);
        }
    }

    /**
     * With a null ANR, the serialized log has 0.0 CPU rates and no stack or message file. Its
     * directory under the ANR cache dir is named after the log id. If that directory cannot be
     * created, the temp trace file is deleted and null is returned. Otherwise the path returned is
     * the trace file's name inside that directory.
     */
    private static String saveBasicInfo(String tmpTraceFilePath) {
        final ANRLog anrLog = new ANRLog();
        ANRUtil.configANRLog(anrLog,null);
        new BasicInfoLogInterceptor().process(anrLog);
        final JSONObject log = anrLog.toJson();
        final File rootDir = RadarFileConfig.getANRCacheDir();
        final String name = anrLog.getLogId();
        final File dir = new File(rootDir, name);
        if (!dir.exists() && !dir.mkdirs()) {
            new File(tmpTraceFilePath).delete();
            return null;
        } else {
            final File file = new File(dir, BASIC_INFO_FILE_NAME);
            RadarIOUtils.writeStr(file, log.toString(), false);
        }
        final File tmpFile = new File(tmpTraceFilePath);
        final File destFile = new File(dir, tmpFile.getName());
        tmpFile.renameTo(destFile);
        return destFile.getAbsolutePath();

    }
}
