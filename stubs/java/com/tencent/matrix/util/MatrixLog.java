/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.matrix.util;

public class MatrixLog {

    /** Receives Matrix's own log lines. */
    public interface MatrixLogImp {
    }

    private static volatile MatrixLogImp sImp;

    /** null: Matrix writes no log lines. */
    public static void setMatrixLogImp(MatrixLogImp imp) {
        sImp = imp;
    }
}
