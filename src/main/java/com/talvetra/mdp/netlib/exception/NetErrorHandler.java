package com.talvetra.mdp.netlib.exception;

import com.talvetra.mdp.netlib.util.NetError;

/**
 * Turns a failed call's throwable into a NetError for the app; the flag is the caller's.
 */
public interface NetErrorHandler {
    NetError handle(Throwable t, boolean flag);
}
