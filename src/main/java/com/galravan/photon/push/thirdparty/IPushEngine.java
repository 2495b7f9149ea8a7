package com.galravan.photon.push.thirdparty;

/**
 * A third-party push channel (FCM) as the push core drives it.
 */
public interface IPushEngine {

    void register();

    void unregister();

    void clearNotify();
}
