package com.talvetra.module_thread.task;

/**
 * A named unit of work for {@link BaseThreadPool}; the pool calls {@link #run()}.
 */
public abstract class AbsJob {
    private String name;
    private String TAG;

    protected abstract void run();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTAG(String TAG) {
        this.TAG = TAG;
    }

    public String getTAG() {
        return TAG;
    }
}
