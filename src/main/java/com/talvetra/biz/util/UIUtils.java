package com.talvetra.biz.util;

import android.content.res.Resources;

public class UIUtils {

    /**
     * dp to pixels at the display density, rounded to the nearest pixel.
     */
    public static int getPixels(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getPixels(int dp) {
        return getPixels((float) dp);
    }
}
