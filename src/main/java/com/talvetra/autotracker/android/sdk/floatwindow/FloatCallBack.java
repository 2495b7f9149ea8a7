/*
 * Contract for objects that can hide and show the floating window.
 */
package com.talvetra.autotracker.android.sdk.floatwindow;

public interface FloatCallBack {
    void hide();

    void show();
}
