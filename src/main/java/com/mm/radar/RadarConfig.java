/*
 * Settings that initialise Radar, assembled through the nested Builder. The Builder collects
 * values through chained setters, and build() copies each of its sixteen fields into a new
 * RadarConfig. Defaults come from the Builder's field initialisers: appVersionCode is -1,
 * monitorFragment is true, and every other field is null or false. After construction, userId is
 * the only field with a setter, and that setter is package-private. Any other change must go
 * through a new Builder.
 */
package com.mm.radar;

import android.content.Context;

/**
 * Radar初始化配置信息
 */

public class RadarConfig {
    private Context context;
    private String appId;
    private String userId;
    private String channel;
    private long appVersionCode;
    private String appVersionName;
    private Kit[] kits;
    private boolean monitorFragment;
    private IPageNameProvider pageNameProvider;
    private ILog logImpl;
    private boolean forceTurnOn;
    private boolean printDebugLog;
    private boolean analyzeLeakForeground;
    private boolean analyzeLagForeground;
    private boolean forceTurnOnANR;
    private boolean isBetaVersion;

    /**
     * Package-private, so only code in com.mm.radar can change the user after build(); the
     * constructor also sets the initial value through this method.
     */
    void setUserId(String userId) {
        this.userId = userId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public String getChannel() {
        return channel;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public Kit[] getKits() {
        return kits;
    }

    public boolean isMonitorFragment() {
        return monitorFragment;
    }

    public IPageNameProvider getPageNameProvider() {
        return pageNameProvider;
    }

    public ILog getLogImpl() {
        return logImpl;
    }

    public boolean isForceTurnOn() {
        return forceTurnOn;
    }

    public boolean isPrintDebugLog() {
        return printDebugLog;
    }

    public boolean isAnalyzeLeakForeground() {
        return analyzeLeakForeground;
    }

    public boolean isForceTurnOnANR() {
        return forceTurnOnANR;
    }

    /**
     * Copies references, not contents. Configs built from the same Builder share its kits array
     * and provider and logger objects.
     */
    private RadarConfig(Builder builder) {
        context = builder.context;
        appId = builder.appId;
        setUserId(builder.userId);
        channel = builder.channel;
        appVersionCode = builder.appVersionCode;
        appVersionName = builder.appVersionName;
        kits = builder.kits;
        pageNameProvider = builder.pageNameProvider;
        logImpl = builder.logImpl;
        forceTurnOn = builder.forceTurnOn;
        printDebugLog = builder.printDebugLog;
        analyzeLeakForeground = builder.analyzeLeakForeground;
        analyzeLagForeground = builder.analyzeLagForeground;
        monitorFragment = builder.monitorFragment;
        forceTurnOnANR = builder.forceTurnOnANR;
        isBetaVersion = builder.isBetaVersion;
    }

    public static final class Builder {

        private Context context;
        private String appId;
        private String userId;
        private String channel;
        /**
         * Stays -1 unless appVersionCode(...) is called, so readers can tell when no version code
         * was given.
         */
        private long appVersionCode = -1L;
        private String appVersionName;
        private Kit[] kits;
        /**
         * The only flag that starts true; callers must call monitorFragment(false) to turn it off.
         */
        private boolean monitorFragment = true;
        private IPageNameProvider pageNameProvider;
        private ILog logImpl;
        private boolean forceTurnOn;
        private boolean printDebugLog;
        private boolean analyzeLeakForeground;
        private boolean analyzeLagForeground;
        private boolean forceTurnOnANR;
        private boolean isBetaVersion;

        /**
         * Keeps only the application context, so an Activity passed in is not held by the config.
         * A null context throws NullPointerException here.
         */
        public Builder(Context context,String appId){
            this.context = context.getApplicationContext();
            this.appId = appId;
        }
        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder appVersionCode(long appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        public Builder appVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        /**
         * Varargs: kits() with no arguments stores an empty array, not null. When an existing
         * array is passed, that same array is kept, so later edits to it show through the config.
         */
        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder pageNameProvider(IPageNameProvider pageNameProvider) {
            this.pageNameProvider = pageNameProvider;
            return this;
        }

        public Builder logImpl(ILog logImpl) {
            this.logImpl = logImpl;
            return this;
        }

        public Builder forceTurnOn(boolean forceTurnOn) {
            this.forceTurnOn = forceTurnOn;
            return this;
        }

        public Builder printDebugLog(boolean printDebugLog) {
            this.printDebugLog = printDebugLog;
            return this;
        }

        public Builder analyzeLeakForeground(boolean analyzeLeakForeground) {
            this.analyzeLeakForeground = analyzeLeakForeground;
            return this;
        }

        public Builder analyzeLagForeground(boolean analyzeLagForeground) {
            this.analyzeLagForeground = analyzeLagForeground;
            return this;
        }

        public Builder monitorFragment(boolean monitorFragment) {
            this.monitorFragment = monitorFragment;
            return this;
        }

        public Builder forceTurnOnANR(boolean forceTurnOnANR) {
            this.forceTurnOnANR = forceTurnOnANR;
            return this;
        }

        public Builder isBetaVersion(boolean isBetaVersion) {
            this.isBetaVersion = isBetaVersion;
            return this;
        }

        /**
         * Can be called more than once; each call returns a separate config reflecting the
         * Builder's values at that moment.
         */
        public RadarConfig build() {
            return new RadarConfig(this);
        }
    }

    public boolean isAnalyzeLagForeground() {
        return analyzeLagForeground;
    }

    public boolean isBetaVersion() {
        return isBetaVersion;
    }
}
