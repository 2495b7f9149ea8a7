package com.talvetra.mdp.netlib.util;

/**
 * What a NetErrorHandler makes of a failed call; the app's handler decides its content.
 */
public class NetError {
}
