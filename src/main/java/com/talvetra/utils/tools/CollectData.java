/*
 * Writes one report's fields into the given MMJSON in a single chained call. The fields are the
 * source, the holder's ids and device ids as they stand at that moment, then installation data,
 * build constants, screen metrics and the boot-integrity result. Fields whose reading can throw
 * are handed over as lambdas or method references instead of values, so MMJSON runs them itself.
 * The context, target object and holder are fixed per instance.
 */
package com.talvetra.utils.tools;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.talvetra.utils.device.BootIntegrityDetector;
import com.talvetra.utils.device.ParameterHolder;

import org.json.JSONObject;

/**
 * Collects the device fields of one report into an MMJSON: the report's ids, the device ids the
 * holder carries, installation id and first-run time, build and screen data and the boot-integrity
 * result. A field whose source fails is written with MMJSON's fallback.
 */
public class CollectData {

    private final Context context;
    private final MMJSON json;
    private final ParameterHolder holder;

    public CollectData(Context context, MMJSON json, ParameterHolder holder) {
        this.context = context;
        this.json = json;
        this.holder = holder;
    }

    /**
     * The source comes from the argument, not from holder.source. The holder's device ids are read
     * now, so any set after this call are left out of the report.
     */
    public void collectDataToMMJSON(String source) {
        json.putString("source", source)
                .putString("request_id", holder.request_id)
                .putString("new_request_id", holder.newRequestId)
                .putLong("request_time", holder.requestTime)
                .putString("client_name", holder.clientName)
                .putString("mmuid", holder.getMmuid())
                .putString("mac", holder.getMacinfo())
                .putString("oaid", holder.getOaid())
                .putString("android_id", holder.getAndroid_id())
                .putString("installation_id", () -> Instation.getInstallationId(context))
                .putLong("first_run_time", () -> Instation.getFirstRunTime(context))
                .putString("package_name", context::getPackageName)
                .putString("brand", Build.BRAND)
                .putString("model", Build.MODEL)
                .putString("manufacturer", Build.MANUFACTURER)
                .putString("os_version", Build.VERSION.RELEASE)
                .putInt("sdk_int", Build.VERSION.SDK_INT)
                .putJson("screen", this::screen)
                .putJson("boot_integrity", BootIntegrityDetector::detect);
    }

    private JSONObject screen() throws Exception {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        JSONObject screen = new JSONObject();
        screen.put("width", dm.widthPixels);
        screen.put("height", dm.heightPixels);
        // Here "density" is the integer dpi, not the float scale that ScreenHelper writes under
        // the same key.
        screen.put("density", dm.densityDpi);
        return screen;
    }
}
