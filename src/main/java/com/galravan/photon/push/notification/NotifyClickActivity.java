package com.galravan.photon.push.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galravan.photon.push.PhotonPushManager;
import com.galravan.photon.push.thirdparty.PushLogger;

import java.util.Map;

/**
 * Opened by a tap on a notification the push core showed: hands the notification to the app's receiver
 * and, unless the receiver handled it, opens the app. Only when no receiver heard the tap (the push core
 * is not started in this process) does the app get the message's data keys as extras, as from a
 * notification that FCM shows itself.
 */
public class NotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MoNotify notify = MoNotify.fromJson(getIntent().getStringExtra(PhotonPushManager.EXTRA_NOTIFY));
            PhotonPushManager push = PhotonPushManager.getInstance();
            if (!push.onNotificationClicked(notify)) {
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launch != null) {
                    if (notify.dataMap != null && push.getContext() == null) {
                        for (Map.Entry<String, String> entry : notify.dataMap.entrySet()) {
                            launch.putExtra(entry.getKey(), entry.getValue());
                        }
                    }
                    startActivity(launch);
                }
            }
        } catch (Exception e) {
            PushLogger.printStack(e);
        }
        finish();
    }
}
