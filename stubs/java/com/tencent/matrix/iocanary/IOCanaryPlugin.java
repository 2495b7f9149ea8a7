/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.matrix.iocanary;

import com.tencent.matrix.iocanary.config.IOConfig;
import com.tencent.matrix.plugin.Plugin;

/**
 * IO checks hook native file calls, which cannot run here: the plugin starts and stops but finds
 * no issues.
 */
public class IOCanaryPlugin extends Plugin {

    private final IOConfig config;

    public IOCanaryPlugin(IOConfig config) {
        this.config = config;
    }

    @Override
    public String getTag() {
        return "io";
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }
}
