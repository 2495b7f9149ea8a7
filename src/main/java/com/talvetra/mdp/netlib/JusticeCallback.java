/*
 * Host-supplied check that reports whether a given bitmap counts as spam.
 */
package com.talvetra.mdp.netlib;

import android.graphics.Bitmap;

public interface JusticeCallback {

    boolean isSpamImage(Bitmap bitmap);
}
