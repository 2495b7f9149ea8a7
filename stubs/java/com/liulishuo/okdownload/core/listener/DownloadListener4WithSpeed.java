/*
 * Stand-in for the OkDownload fork's speed listener (the fork cannot be had): the callbacks the
 * download engine in this folder makes, in this order: taskStart, infoReady, progress (repeated),
 * downloadFail (on error only), taskEnd.
 */
package com.liulishuo.okdownload.core.listener;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

public abstract class DownloadListener4WithSpeed {

    public void taskStart(DownloadTask task) {
    }

    /** The reply arrived: info holds the whole length and the bytes kept from a breakpoint. */
    public abstract void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint,
                                   Listener4SpeedAssistExtend.Listener4SpeedModel model);

    /** currentOffset counts every byte of the file on disk so far. */
    public abstract void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed);

    /** The transfer failed; totalSize is the file's whole length (0 when unknown). */
    public void downloadFail(DownloadTask task, Exception e, long totalSize) {
    }

    public abstract void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed);
}
