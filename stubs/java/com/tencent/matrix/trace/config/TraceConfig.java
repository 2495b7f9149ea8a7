/*
 * Stand-in for Tencent Matrix (APM library), which cannot be had here: the served 0.6.0 lacks the
 * members the code calls and Matrix works through native hooks. Only the members the code calls.
 */
package com.tencent.matrix.trace.config;

import com.tencent.mrs.plugin.IDynamicConfig;

/**
 * This stub's TracePlugin reads only anrTraceEnable. The other flags and paths set here are stored
 * but change nothing, while in Matrix they switch on FPS, evil-method, startup, idle-handler and
 * signal-ANR tracing.
 */
public class TraceConfig {

    public IDynamicConfig dynamicConfig;
    public boolean fpsEnable;
    public boolean evilMethodTraceEnable;
    public boolean anrTraceEnable;
    public boolean startupEnable;
    public boolean idleHandlerTraceEnable;
    public boolean signalAnrTraceEnable;
    public String anrTracePath;
    public String printTracePath;
    public boolean isDebug;
    public boolean isDevEnv;

    public static class Builder {
        private final TraceConfig config = new TraceConfig();

        public Builder dynamicConfig(IDynamicConfig dynamicConfig) {
            config.dynamicConfig = dynamicConfig;
            return this;
        }

        public Builder enableFPS(boolean enable) {
            config.fpsEnable = enable;
            return this;
        }

        public Builder enableEvilMethodTrace(boolean enable) {
            config.evilMethodTraceEnable = enable;
            return this;
        }

        public Builder enableAnrTrace(boolean enable) {
            config.anrTraceEnable = enable;
            return this;
        }

        public Builder enableStartup(boolean enable) {
            config.startupEnable = enable;
            return this;
        }

        public Builder enableIdleHandlerTrace(boolean enable) {
            config.idleHandlerTraceEnable = enable;
            return this;
        }

        public Builder enableSignalAnrTrace(boolean enable) {
            config.signalAnrTraceEnable = enable;
            return this;
        }

        public Builder anrTracePath(String path) {
            config.anrTracePath = path;
            return this;
        }

        public Builder printTracePath(String path) {
            config.printTracePath = path;
            return this;
        }

        public Builder isDebug(boolean debug) {
            config.isDebug = debug;
            return this;
        }

        public Builder isDevEnv(boolean devEnv) {
            config.isDevEnv = devEnv;
            return this;
        }

        public TraceConfig build() {
            return config;
        }
    }
}
