/*
 * Mutable holder for an error description and a time string; each setter returns the same event,
 * so both fields can be set in one chained expression.
 */
package com.talvetra.mdp.netlib.event;

public class DownloadReportEvent {
    private String errorInfo;
    private String time;

    public String getErrorInfo() {
        return this.errorInfo;
    }

    public DownloadReportEvent setErrorInfo(final String errorInfo) {
        this.errorInfo = errorInfo;
        return this;
    }

    public String getTime() {
        return this.time;
    }

    public DownloadReportEvent setTime(final String time) {
        this.time = time;
        return this;
    }
}
