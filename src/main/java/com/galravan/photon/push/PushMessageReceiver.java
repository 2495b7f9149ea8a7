package com.galravan.photon.push;

import com.galravan.photon.push.msg.MoMessage;
import com.galravan.photon.push.notification.MoNotify;

/**
 * The app's side of the push core. Every call arrives on the main thread.
 */
public abstract class PushMessageReceiver {

    /** onCommand types: a registration with an alias, and an unregistration. */
    public static final int COMMAND_ALIAS = 1;
    public static final int COMMAND_UNREGISTER = 2;

    /** onToken and onCommand result: 0 is success, anything else a failure with a message. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -1;

    /** The client token that the push server issued for this app install, or a failure. */
    public abstract void onToken(int result, String clientToken, String message);

    public abstract void onCommand(int type, int result, String message);

    /** Vendor engines asked for; this build carries FCM only, so the core only logs them. */
    public abstract boolean isHuaweiPushOpen();

    public abstract boolean isMeizuPushOpen();

    public abstract boolean isOppoPushOpen();

    public abstract boolean isVivoPushOpen();

    public abstract boolean isMiPushOpen();

    /** Which push server serves the app: {@link PhotonPushManager#SERVER_OVERSEA} or the domestic one. */
    public abstract int getServerType();

    /** Before a notification is shown; the receiver may change it. Returns false to keep it from being shown. */
    public boolean onNotificationShow(MoNotify notify) {
        return true;
    }

    /** A shown notification was tapped. Returns true when handled; otherwise the core opens the app. */
    public boolean onNotificationMessageClicked(MoNotify notify) {
        return false;
    }

    public void onReceivePassThroughMessage(MoMessage message) {
    }
}
