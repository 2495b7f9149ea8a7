package com.talvetra.utils.tools;

/**
 * Receives each step of a device report: a tag and one trace line (see TraceData).
 */
public interface TraceCallBack {
    void onTraceCallBack(String tag, String data);
}
