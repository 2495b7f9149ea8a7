package com.eltavia.dokiapart.Notch;

import android.graphics.Rect;

import java.util.List;

/**
 * What a notch (display cutout) lookup reports.
 */
public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    class NotchScreenInfo {
        public boolean hasNotch;
        /** The cutouts' bounding rects in window pixels; empty without a notch. */
        public List<Rect> notchRects;
    }
}
