/*
 * Stand-in for OkDownload's breakpoint record (the maker's OkDownload fork cannot be had): the length
 * of the whole file (0 when the server does not tell it) and the bytes already on disk when the
 * transfer (re)started.
 */
package com.liulishuo.okdownload.core.breakpoint;

public class BreakpointInfo {
    private final long totalLength;
    private final long totalOffset;

    public BreakpointInfo(long totalLength, long totalOffset) {
        this.totalLength = totalLength;
        this.totalOffset = totalOffset;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getTotalOffset() {
        return totalOffset;
    }
}
