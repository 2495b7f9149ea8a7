/*
 * Schedules and cancels exact wake-up alarms that start a service, pairing both calls through
 * request code and intent.
 */
package com.galravan.photon.push.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * AlarmTimerUtil mains to do Alarm jobs with Android AlarmManager
 */
public class AlarmTimerUtil {

    public static void setAlarmTimer(Context context, Intent intent,
                                     int requestCode, long triggerAtTime) {
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // triggerAtTime is wall-clock milliseconds since the epoch; the alarm wakes the device,
        // may fire while idle, and replaces any earlier alarm with the same PendingIntent.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                triggerAtTime, pendingIntent);
    }

    /**
     * CANCEL ALARM
     */
    public static void cancelAlarmTimer(Context context, Intent intent,
                                        int requestCode) {
        // Cancelling works only if requestCode and a matching intent, extras ignored, rebuild the
        // scheduled PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

}
