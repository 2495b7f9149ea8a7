/*
 * Stand-in for OkDownload's speed-listener model holder (the maker's OkDownload fork cannot be had).
 */
package com.liulishuo.okdownload.core.listener.assist;

public class Listener4SpeedAssistExtend {

    /** Handed to infoReady; the app reads nothing from it. */
    public static class Listener4SpeedModel {
    }
}
