package com.talvetra.autotracker.android.sdk.visual;

/**
 * The visual-tracking session opened by the deep link for one report id. It pauses while the app
 * is in the background and ends when the user taps the float window.
 */
public class VisualizedAutoTrackService {
    private static final VisualizedAutoTrackService INSTANCE = new VisualizedAutoTrackService();

    private String mReportId;
    private boolean mRunning;

    public static VisualizedAutoTrackService getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String reportId) {
        mReportId = reportId;
        mRunning = true;
    }

    /**
     * Picks up a session paused by stop(false).
     */
    public synchronized void resume() {
        mRunning = mReportId != null;
    }

    /**
     * quit true ends the session; false only pauses it.
     */
    public synchronized void stop(boolean quit) {
        mRunning = false;
        if (quit) {
            mReportId = null;
        }
    }
}
