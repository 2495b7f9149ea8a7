package com.game.sdk.core.listener;

/**
 * What the SDK tells its host (the Unity bridge): tracked events and push state.
 */
public interface GameSdkListener {

    String trackEvent(String params);

    void onPushDidRegisterWithToken(String token);

    void onPushDidReceiveNotification(String payloadJson);

    void onPushAuthorizationDidChange(boolean granted);
}
