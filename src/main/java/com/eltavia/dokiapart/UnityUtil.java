package com.eltavia.dokiapart;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

/**
 * The one channel from the plug-in to the game: each message goes to Unity as the JSON of a
 * {@link NativeBean}, to the GameObject and method that the game listens on.
 */
public class UnityUtil {

    /** The game's receiving GameObject and its method, as agreed with the game. */
    public static final String GAME_OBJECT = "SdkReceiver";
    public static final String METHOD = "OnNativeMessage";

    private static final Gson GSON = new Gson();

    public static void sendUnityMessage(String functionName, String params) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, GSON.toJson(new NativeBean(functionName, params)));
    }

    /** A non-string object travels as its JSON text in Params. */
    public static void sendUnityMessage(String functionName, Object params) {
        sendUnityMessage(functionName, params instanceof String ? (String) params : GSON.toJson(params));
    }
}
