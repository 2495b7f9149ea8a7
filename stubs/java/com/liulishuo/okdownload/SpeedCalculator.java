/*
 * Stand-in for OkDownload's speed meter (the maker's OkDownload fork cannot be had): the bytes of
 * this transfer over the time it has run.
 */
package com.liulishuo.okdownload;

import java.util.Locale;

public class SpeedCalculator {
    private final long startNanos = System.nanoTime();
    private volatile long bytes;

    void downloading(long increase) {
        bytes += increase;
    }

    /** Bytes per second since the transfer started. */
    long bytesPerSecond() {
        long nanos = Math.max(1, System.nanoTime() - startNanos);
        return bytes * 1_000_000_000L / nanos;
    }

    @Override
    public String toString() {
        long speed = bytesPerSecond();
        if (speed < 1024) return speed + " B/s";
        if (speed < 1024 * 1024) return String.format(Locale.US, "%.1f KB/s", speed / 1024f);
        return String.format(Locale.US, "%.1f MB/s", speed / (1024f * 1024f));
    }
}
