/*
 * Stand-in for OkDownload's end causes (the maker's OkDownload fork cannot be had).
 */
package com.liulishuo.okdownload.core.cause;

public enum EndCause {
    COMPLETED, ERROR, CANCELED, SAME_TASK_BUSY
}
