/*
 * Receives Firebase callbacks as a messaging service and forwards them through the bridge that
 * FcmPushEngine keeps in its static field. Until an engine has been built, tokens and messages are
 * only logged. Incoming data payloads are routed by their messageType entry: type 1 becomes a
 * NotificationWrapper, type 2 passes the data entry's string through, and other types are dropped.
 */
package com.galravan.photon.push.thirdparty.fcm;

import com.galravan.photon.push.PhotonPushManager;
import com.galravan.photon.push.thirdparty.NotificationWrapper;
import com.galravan.photon.push.thirdparty.PushLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

//for get third platform(fcm) token and receive message
public class FcmPushReceiver extends FirebaseMessagingService {


    /**
     * Keys and type values expected in the data payload; types are compared as exact strings, so
     * "01" matches neither.
     */
    private static final String MSGTYPE = "messageType";
    private static final String DATA = "data";
    private static final String MSGTYPE_NOTIFICATION = "1";
    private static final String MSGTYPE_MSG = "2";



    
    @Override
    public void onNewToken(String token) {
        //Log
        PushLogger.i("fcm token:"+token);

        // A refreshed token is reported like a first fetch: the token, then a success flag with no
        // message.
        if(FcmPushEngine.mIPushBridge != null){
            FcmPushEngine.mIPushBridge.onReceiveAssistThirdToken(PhotonPushManager.ENGINE_FCM,token);
            FcmPushEngine.mIPushBridge.onGetTokenResult(true,null);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushLogger.i("fcm RemoteMessage.Data:"+remoteMessage.getData());

        if(FcmPushEngine.mIPushBridge == null){
            PushLogger.i("fcm mIPushBridge == null");
            return;
        }

        // Only the data map decides the type, so a message with just a notification block and no
        // messageType is dropped.
        String messageType = remoteMessage.getData().get(MSGTYPE);
        if(messageType == null){
            PushLogger.i("fcm RemoteMessage data == null");
            return;
        }

        switch (messageType){
            case MSGTYPE_NOTIFICATION:
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                // A data-only message of this type has nothing to show and is dropped.
                if (notification == null) { PushLogger.i("fcm notification message without notification"); break; }
                NotificationWrapper wrapper = new NotificationWrapper();
                wrapper.title = notification.getTitle();
                wrapper.body = notification.getBody();
                wrapper.channelId = notification.getChannelId();
                wrapper.tag = notification.getTag();
                wrapper.icon = notification.getIcon();
                wrapper.clickAction = notification.getClickAction();
                wrapper.imageUrl = notification.getImageUrl();
                wrapper.link = notification.getLink();
                wrapper.sound = notification.getSound();

                // Every data entry is copied, messageType included; data {messageType: "1",
                // orderId: "7"} leaves both keys in the wrapper's map.
                HashMap<String ,String> map = new HashMap<>();
                for(String key :remoteMessage.getData().keySet()){//设置透传消息
                    map.put(key,remoteMessage.getData().get(key));
                }
                wrapper.dataMap = map;
                FcmPushEngine.mIPushBridge.onReceiveAssistThirdNotification(PhotonPushManager.ENGINE_FCM,wrapper);
                break;
            case MSGTYPE_MSG:
                // Only the string under the data key is forwarded and other entries are lost; if
                // that key is absent the bridge receives null.
                FcmPushEngine.mIPushBridge.onReceivePassThroughMessage(PhotonPushManager.ENGINE_FCM,remoteMessage.getData().get(DATA));
                break;
            default:
                PushLogger.i("fcm onMessageReceived: type unknow");
                break;
        }


    }
}
