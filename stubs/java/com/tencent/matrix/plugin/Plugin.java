/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.matrix.plugin;

import android.app.Application;

import com.tencent.matrix.report.Issue;

/**
 * A detector: started once, it hands each issue it finds to the listener.
 */
public abstract class Plugin {

    protected Application application;
    private PluginListener listener;
    private boolean started;

    public abstract String getTag();

    public void init(Application application, PluginListener listener) {
        this.application = application;
        this.listener = listener;
        if (listener != null) listener.onInit(this);
    }

    public synchronized void start() {
        if (started) return;
        started = true;
        onStart();
        if (listener != null) listener.onStart(this);
    }

    public synchronized void stop() {
        if (!started) return;
        started = false;
        onStop();
        if (listener != null) listener.onStop(this);
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected void onDetectIssue(Issue issue) {
        if (listener != null) listener.onReportIssue(issue);
    }
}
