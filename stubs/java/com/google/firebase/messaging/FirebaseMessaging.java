/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging), which needs
 * Google Play services and Google's servers. getToken completes Play services' own TaskCompletionSource:
 * with this install's registration token (a random one, made once per process and kept until the process
 * ends), or, on a device without the Google Play services app, with FCM's error for that.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ActivityThread.currentApplication())
                != ConnectionResult.SUCCESS) {
            source.setException(new IOException("MISSING_INSTANCEID_SERVICE"));
            return source.getTask();
        }
        if (token == null) token = "fcm-" + UUID.randomUUID();
        source.setResult(token);
        return source.getTask();
    }
}
