/*
 * Names the vendor ROM and caches the name in sName. The first system property in the table with a
 * non-empty value picks the name, so the order of the table decides ties. Next comes a display
 * string containing "flyme", and otherwise the manufacturer.
 */
package com.mm.radar.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Name of the vendor ROM, read from its system properties; the manufacturer when none is known.
 */
public class RomUtil {

    private static final String[][] ROMS = {
            {"ro.miui.ui.version.name", "MIUI"},
            {"ro.build.version.emui", "EMUI"},
            {"ro.build.version.magic", "MagicOS"},
            {"ro.build.version.opporom", "ColorOS"},
            {"ro.vivo.os.version", "FuntouchOS"},
            {"ro.smartisan.version", "SmartisanOS"},
    };

    private static String sName;

    public static String getName() {
        if (sName != null) return sName;
        for (String[] rom : ROMS) {
            if (!TextUtils.isEmpty(prop(rom[0]))) {
                return sName = rom[1];
            }
        }
        String display = Build.DISPLAY;
        if (display != null && display.toLowerCase().contains("flyme")) {
            return sName = "Flyme";
        }
        // String.valueOf turns a null manufacturer into "null", so sName is set on every path and
        // later calls return the cached name.
        return sName = String.valueOf(Build.MANUFACTURER);
    }

    private static String prop(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable e) {
            // Any reflection failure reads as no value, so that ROM is skipped.
            return null;
        }
    }
}
