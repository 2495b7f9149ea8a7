package com.talvetra.autotracker.android.sdk;

/**
 * Options the host hands to MomoAutoTrackerAPI.startWithConfigOptions.
 */
public class MATConfigOptions {
    /** Injects the H5 bridge into WebViews loaded through MomoAutoTrackerHelper.loadUrl. */
    public boolean isAutoTrackWebView = true;

    /** Off turns the whole SDK off: nothing is tracked and deep links are ignored. */
    public boolean dataCollectEnable = true;

    public boolean isDataCollectEnable() {
        return dataCollectEnable;
    }
}
