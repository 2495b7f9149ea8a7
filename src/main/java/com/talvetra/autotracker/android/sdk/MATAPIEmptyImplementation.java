/*
 * Overrides the tracking, screen, foreground and flush calls of MomoAutoTrackerAPI with empty
 * bodies. Code holding the shared instance can call them without checking whether the tracker has
 * started.
 */
package com.talvetra.autotracker.android.sdk;

import org.json.JSONObject;

/**
 * Stands for the tracker before it is started: every call is dropped.
 */
public class MATAPIEmptyImplementation extends MomoAutoTrackerAPI {

    @Override
    public boolean isAutoTrackEnabled() {
        // Reported as off, so callers that check this skip their tracking work.
        return false;
    }

    @Override
    public void trackAppEventPointWithEventType(String eventName, String pageName, String eventType, JSONObject properties) {
    }

    @Override
    public void trackViewScreen(String url, JSONObject properties, int id) {
    }

    @Override
    public void trackDisappearScreen(String url, JSONObject properties, int id) {
    }

    @Override
    public void appBecomeActive() {
    }

    @Override
    public void flush() {
    }
}
