/*
 * Callback receiving a network error plus a flag for showing it.
 */
package com.talvetra.mdp.netlib;

public interface NetErrorCallback {
    void netError(Throwable e, boolean show);
}
