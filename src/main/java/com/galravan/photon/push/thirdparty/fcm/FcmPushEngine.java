/*
 * Connects Firebase Cloud Messaging to the push bridge. The constructor stores the bridge in a
 * static field and asks Firebase for the device token, then reports the result to the bridge
 * tagged as the FCM engine. FcmPushReceiver reads the same field to forward refreshed tokens and
 * messages, so an engine must exist before anything reaches the bridge.
 */
package com.galravan.photon.push.thirdparty.fcm;

import android.content.Context;
import android.util.Log;

import com.galravan.photon.push.PhotonPushManager;
import com.galravan.photon.push.thirdparty.IPushBridge;
import com.galravan.photon.push.thirdparty.IPushEngine;
import com.galravan.photon.push.thirdparty.PushLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

//for get third platform(fcm) token and receive message
public class FcmPushEngine implements IPushEngine {

    /**
     * Static so the separately created Firebase service can reach the bridge; each new engine
     * replaces the previous one.
     */
    protected static IPushBridge mIPushBridge ;

    public FcmPushEngine(IPushBridge iPushBridge){
        // The availability result is only logged; the token request below runs either way.
        PushLogger.i("fcm support:"+onCheckGooglePlayServices(iPushBridge.getContext()));
        mIPushBridge = iPushBridge;
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed request reports false plus the exception's text and skips
                            // the token callback.
                            if (!task.isSuccessful()) {
                                Log.w("ContentValues", "getInstanceId failed", task.getException());
                                mIPushBridge.onGetTokenResult(false,task.getException().toString());
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult();
                            PushLogger.i("fcm callback token:"+task.getResult());
                            // The token is handed over before the success flag, so the bridge
                            // already holds it when told the fetch succeeded.
                            mIPushBridge.onReceiveAssistThirdToken(PhotonPushManager.ENGINE_FCM, token);
                            mIPushBridge.onGetTokenResult(true,null);
                        }
                    });

        }catch (Exception e){
            // Only exceptions thrown while starting the request land here; a failed fetch arrives
            // through the task instead.
            PushLogger.printStack(e);
        }
    }


    //判断是不是支持谷歌服务框架
    public static boolean onCheckGooglePlayServices(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability
                .getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, such as missing or outdated Play services, yields false.
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void register() {
        //fcm do nothing
        PushLogger.i("fcm register and do nothing");
    }

    @Override
    public void unregister() {
        //fcm do nothing
        PushLogger.i("fcm unregister and do nothing");
    }


    @Override
    public void clearNotify() {
        //fcm do nothing
        PushLogger.i("fcm clearNotify and do nothing");
    }

}
