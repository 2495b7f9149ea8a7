package com.galravan.photon.push.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galravan.photon.push.PhotonPushManager;
import com.galravan.photon.push.thirdparty.PushLogger;

import java.util.Map;

/**
 * Opened by a tap on a notification the push core showed: hands the notification to the app's receiver
 * and, unless the receiver handled it, opens the app with the message's data keys as extras (as a
 * notification that FCM shows itself does).
 */
public class NotifyClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MoNotify notify = MoNotify.fromJson(getIntent().getStringExtra(PhotonPushManager.EXTRA_NOTIFY));
            if (!PhotonPushManager.getInstance().onNotificationClicked(notify)) {
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launch != null) {
                    if (notify.dataMap != null) {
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
