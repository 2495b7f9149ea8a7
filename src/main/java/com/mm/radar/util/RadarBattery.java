/*
 * Keeps the last battery percentage in a lazily built singleton. The first get() registers a
 * receiver for battery-changed broadcasts on the application context. It also reads the sticky
 * broadcast that the registration returns, so a value is usually there at once, and each later
 * broadcast overwrites it.
 */
package com.mm.radar.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.mm.radar.ApmGlobals;

/**
 * Battery level, kept from the system's battery-changed broadcasts from the first get() on.
 */
public class RadarBattery {

    private static volatile RadarBattery sInstance;

    private volatile int battery = -1;

    private RadarBattery(Context context) {
        Intent sticky = context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                update(intent);
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // registerReceiver returns the last sticky battery intent or null, and update ignores
        // null.
        update(sticky);
    }

    public static RadarBattery get() {
        if (sInstance == null) {
            synchronized (RadarBattery.class) {
                if (sInstance == null) {
                    sInstance = new RadarBattery(ApmGlobals.Instance.getApmGlobals().context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Percent 0..100, or -1 while unknown.
     */
    public int getBattery() {
        return battery;
    }

    private void update(Intent intent) {
        if (intent == null) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            // Scales the level to a percent: level 45 of scale 50 gives 90. A reading with a
            // missing level or scale keeps the old value.
            battery = level * 100 / scale;
        }
    }
}
