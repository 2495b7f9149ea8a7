package com.talvetra.autotracker.android.sdk.listener;

/**
 * Marker for listeners the host adds to MATContextManager.
 */
public interface MATEventListener {
}
