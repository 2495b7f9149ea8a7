package com.galravan.photon.push.thirdparty;

import android.content.Context;

/**
 * What a third-party push engine reports back to the push core: its token and the messages it receives.
 */
public interface IPushBridge {

    Context getContext();

    void onReceiveAssistThirdToken(int type, String token);

    void onGetTokenResult(boolean success, String error);

    void onReceiveAssistThirdNotification(int type, NotificationWrapper notification);

    void onReceivePassThroughMessage(int type, String data);
}
