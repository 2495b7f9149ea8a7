/*
 * Stand-in for Unity's player class (com.unity3d.player.UnityPlayer). The Unity engine that loads this
 * plug-in cannot be had here: this keeps only the members the plug-in calls and prints each message
 * that the plug-in sends to the game.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /** The game's Activity; Unity sets it before it calls the plug-in. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity <- " + gameObject + "." + methodName + " " + message);
    }
}
