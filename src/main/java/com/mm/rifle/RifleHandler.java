/*
 * Turns one exception into a JSON report and writes it to the crash directory. handle builds the
 * report, store writes it to a temporary file and renames it, and only after a successful store is
 * the strategy's crash callback told. A failure to build or store is logged and ends the handling
 * without the callback.
 */
package com.mm.rifle;

import com.mm.radar.pagepath.PageManager;
import com.mm.rifle.exception.RifleExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Records one exception: builds its report with the common info and stores it as a file under the
 * crash directory, where CrashUploader finds it on the next start.
 */
public class RifleHandler {
    private static final RifleHandler INSTANCE = new RifleHandler();

    public static RifleHandler get() {
        return INSTANCE;
    }

    public void handle(RifleExceptionHandler handler) {
        try {
            File file = store(buildReport(handler));
            CrashLog.i("crash stored: " + file.getName());
        } catch (JSONException | IOException e) {
            CrashLog.printErrStackTrace(e);
            return;
        }
        // The callback receives the thread that crashed and the throwable, and only once the
        // report file exists.
        CrashCallback callback = Global.strategy.getCrashCallback();
        if (callback != null) {
            callback.onCrash(handler.getHappenThread(), handler.getThrowable());
        }
    }

    private JSONObject buildReport(RifleExceptionHandler handler) throws JSONException {
        StringWriter stack = new StringWriter();
        // printStackTrace writes the full trace into the string, including causes and suppressed
        // exceptions.
        handler.getThrowable().printStackTrace(new PrintWriter(stack));
        JSONObject report = new JSONObject();
        report.put("id", UUID.randomUUID().toString());
        report.put("type", handler.getException().getType().name());
        report.put("time", System.currentTimeMillis());
        report.put("thread", handler.getHappenThread().getName());
        report.put("dumpThread", handler.getDumpThread().getName());
        report.put("stack", stack.toString());
        // The foreground state is asked of the strategy's IAppForeground at the moment of
        // recording.
        report.put("foreground", Global.strategy.getAppForeground().isForeground());
        if (Global.strategy.isRecordPageHistory()) {
            report.put("pages", PageManager.getInstance().getAllPaths());
        }
        report.put("common", Global.commonInfo.toJson());
        return report;
    }

    private File store(JSONObject report) throws JSONException, IOException {
        // For example, a JAVA report at time 1234 with id abc is named java_1234_abc.json. The
        // random id keeps names unique when two reports share a millisecond.
        String name = report.getString("type").toLowerCase() + "_" + report.getLong("time") + "_"
                + report.getString("id") + ".json";
        // Written under a temporary name first, so the uploader never sends half a report.
        File tmp = new File(Global.crashHomeDir, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        }
        File file = new File(Global.crashHomeDir, name);
        // renameTo signals failure by returning false rather than throwing. Turning that into an
        // IOException sends it to handle's catch, and the .tmp file stays behind.
        if (!tmp.renameTo(file)) {
            throw new IOException("can not store " + file);
        }
        return file;
    }
}
