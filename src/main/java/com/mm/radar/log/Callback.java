/*
 * Declares a no-argument completion notification with nothing returned.
 */
package com.mm.radar.log;

/**
 * 回调
 *
 */

public interface Callback {
    void onFinished();
}
