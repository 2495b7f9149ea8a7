/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.matrix.resource.config;

import com.tencent.mrs.plugin.IDynamicConfig;

public class ResourceConfig {

    /** How a leak is examined; FORK_ANALYSE finds the reference chain in the app's own process. */
    public enum DumpMode {
        FORK_ANALYSE
    }

    public boolean detectDebugger;
    public IDynamicConfig dynamicConfig;
    public DumpMode dumpMode = DumpMode.FORK_ANALYSE;

    public static class Builder {
        private final ResourceConfig config = new ResourceConfig();

        public Builder setDetectDebuger(boolean detect) {
            config.detectDebugger = detect;
            return this;
        }

        public Builder dynamicConfig(IDynamicConfig dynamicConfig) {
            config.dynamicConfig = dynamicConfig;
            return this;
        }

        public Builder setAutoDumpHprofMode(DumpMode mode) {
            config.dumpMode = mode;
            return this;
        }

        public ResourceConfig build() {
            return config;
        }
    }
}
