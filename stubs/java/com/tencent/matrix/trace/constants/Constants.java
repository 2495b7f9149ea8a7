/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.matrix.trace.constants;

public class Constants {

    /** What a "Trace_EvilMethod" issue reports, under the content key "detail". */
    public enum Type {
        ANR, SIGNAL_ANR, SIGNAL_ANR_NATIVE_BACKTRACE
    }
}
