/*
 * Holds the crash-reporting configuration chosen by the host app. It is built once through the
 * nested Builder and then read through getters, since the class has no setters; apmStrategy is a
 * field visible within the package. The Builder supplies defaults, and its setter methods chain by
 * returning the same Builder. build(Context) fills a missing version name and code from
 * PkgInfoHolder before the private constructor copies the Builder's fields. The constructor keeps
 * the default foreground tracker and page-name provider whenever the Builder left them null.
 */
package com.mm.rifle;

import android.content.Context;

import com.mm.radar.ApmStrategy;
import com.mm.rifle.http.Interceptor;
import com.mm.rifle.referee.RefereeInterceptor;

public class UserStrategy

{
    private CrashCallback crashCallback;

    public CrashCallback getCrashCallback() {
        return crashCallback;
    }

    /**
     * The initializer runs before the constructor body, so the constructor can fall back to this
     * default when the Builder's value is null.
     */
    private IAppForeground appForeground = AppForegroundImpl.INSTANCE;

    public IAppForeground getAppForeground() {
        return appForeground;
    }


    /**
     * Same fallback as appForeground: a null from the Builder keeps this default instance.
     */
    private IPageNameProvider pageNameProvider = PageNameProviderImpl.INSTANCE;

    public IPageNameProvider getPageNameProvider() {
        return pageNameProvider;
    }

    /**
     * False unless Builder.consumeCrash(true) is called, because the Builder field has no
     * initializer.
     */
    private boolean consumeCrash;

    public boolean isConsumeCrash() {
        return consumeCrash;
    }

    private boolean canReadMacAddress;

    public boolean isCanReadMacAddress() {
        return canReadMacAddress;
    }

    /**
     * Both collector flags default to true in the Builder, so a collector is off only when it is
     * disabled explicitly.
     */
    private boolean enableNativeCollector;

    private boolean enableJavaCollector;

    public boolean isEnableNativeCollector() {
        return enableNativeCollector;

    }

    public boolean isEnableJavaCollector() {
        return enableJavaCollector;
    }

    /**
     * Null when the deprecated build() was used and the values were never set; build(Context)
     * fills them in instead.
     */
    private String versionCode;
    private String versionName;

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    private String channel;

    public String getChannel() {
        return channel;
    }

    private boolean recordPageHistory;

    public boolean isRecordPageHistory() {
        return recordPageHistory;
    }

    private LibraryLoader libraryLoader;

    public LibraryLoader getLibraryLoader() {
        return libraryLoader;
    }

    /**
     * Defaults to false in the Builder.
     */
    private boolean nativePrintOtherThread;

    public boolean isNativePrintOtherThread() {
        return nativePrintOtherThread;
    }

    /**
     * Stored with its concrete type but returned as Interceptor; null unless
     * Builder.refereeInterceptor was called.
     */
    private RefereeInterceptor mRefereeInterceptor;
    public Interceptor refereeInterceptor() {
        return mRefereeInterceptor;
    }

    private boolean printLogcatForJavaCrash;

    public boolean isPrintLogcatForJavaCrash() {
        return printLogcatForJavaCrash;
    }

    private boolean printLogcatForNativeCrash;

    public boolean isPrintLogcatForNativeCrash() {
        return printLogcatForNativeCrash;
    }

    /**
     * Has no getter, so code in this package reads it directly; null unless Builder.apmStrategy
     * was called.
     */
    ApmStrategy apmStrategy;
    private UserStrategy(Builder builder) {
        this.crashCallback = builder.crashCallback;
        // Only a non-null Builder value replaces the field default.
        this.appForeground = builder.appForeground == null ? this.appForeground : builder.appForeground;
        this.consumeCrash = builder.consumeCrash;

        this.enableNativeCollector = builder.enableNativeCollector;
        this.enableJavaCollector = builder.enableJavaCollector;

        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;
        this.channel = builder.channel;
        this.libraryLoader = builder.libraryLoader;
        this.pageNameProvider = builder.pageNameProvider == null ? this.pageNameProvider : builder.pageNameProvider;
        this.nativePrintOtherThread = builder.nativePrintOtherThread;

        this.recordPageHistory = builder.recordPageHistory;
        this.canReadMacAddress = builder.canReadMacAddress;
        this.printLogcatForJavaCrash = builder.printLogcatForJavaCrash;
        this.printLogcatForNativeCrash = builder.printLogcatForNativeCrash;
        this.mRefereeInterceptor = builder.mRefereeInterceptor;
        this.apmStrategy = builder.apmStrategy;
    }


    public static final class Builder {
        private CrashCallback crashCallback;
        private IAppForeground appForeground;
        private boolean consumeCrash;
        /**
         * The initializers are the defaults a Builder yields when none of its setters are called:
         * both collectors on, page history and logcat printing on, MAC reading allowed, printing
         * of other threads off.
         */
        private boolean enableNativeCollector = true;
        private boolean enableJavaCollector = true;
        private String versionCode;
        private String versionName;
        private String channel;
        private LibraryLoader libraryLoader;
        private IPageNameProvider pageNameProvider;
        private boolean nativePrintOtherThread = false;
        private boolean recordPageHistory = true;
        private boolean printLogcatForJavaCrash = true;

        private boolean printLogcatForNativeCrash = true;

        private boolean canReadMacAddress = true;

        private RefereeInterceptor mRefereeInterceptor;

        /**
         * Starts from the field defaults above; every option is set afterwards through the chained
         * methods.
         */
        public Builder() {

        }

        private ApmStrategy apmStrategy;

        public Builder apmStrategy(ApmStrategy apmStrategy) {
            this.apmStrategy = apmStrategy;
            return this;
        }


        public Builder crashCallback(CrashCallback crashCallback) {
            this.crashCallback = crashCallback;
            return this;
        }

        public Builder appForeground(IAppForeground appForeground) {
            this.appForeground = appForeground;
            return this;
        }

        public Builder consumeCrash(boolean consumeCrash) {
            this.consumeCrash = consumeCrash;
            return this;
        }

        public Builder setPrintLogcatForJavaCrash(boolean value) {
            this.printLogcatForJavaCrash = value;
            return this;
        }

        public Builder setPrintLogcatForNativeCrash(boolean value) {
            this.printLogcatForNativeCrash = value;
            return this;
        }


        public Builder canReadMacAddress(boolean canReadMacAddress) {
            this.canReadMacAddress = canReadMacAddress;
            return this;
        }


        public Builder refereeInterceptor(RefereeInterceptor interceptor) {
            this.mRefereeInterceptor = interceptor;
            return this;
        }

        public Builder enableNativeCollector(boolean enable) {
            this.enableNativeCollector = enable;
            return this;
        }

        public Builder enableJavaCollector(boolean enable) {
            this.enableJavaCollector = enable;
            return this;
        }

        public Builder versionCode(String versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder libraryLoader(LibraryLoader loader) {
            this.libraryLoader = loader;
            return this;
        }

        public Builder pageNameProvider(IPageNameProvider pageNameProvider) {
            this.pageNameProvider = pageNameProvider;
            return this;
        }

        public Builder nativePrintOtherThread(boolean printOtherThread) {
            this.nativePrintOtherThread = printOtherThread;
            return this;
        }

        public Builder recordPageHistory(boolean record) {
            this.recordPageHistory = record;
            return this;
        }

        /**
         * Skips the package lookup, so versionName and versionCode stay null unless they were set
         * on the Builder.
         */
        @Deprecated
        public UserStrategy build() {
            return new UserStrategy(this);
        }

        /**
         * The looked-up values are written into the Builder's own fields, so a later build on the
         * same Builder reuses them without another lookup.
         */
        public UserStrategy build(Context context) {
            // A value that was not set is taken from the package info; a set one is kept.
            if (versionName == null) {
                versionName = PkgInfoHolder.versionName(context);
            }
            if (versionCode == null) {
                versionCode = PkgInfoHolder.versionCode(context);
            }
            return new UserStrategy(this);
        }
    }
}
