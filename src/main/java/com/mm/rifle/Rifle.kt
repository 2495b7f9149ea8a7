/*
 * Sets up crash collection for the app and then lets callers attach user and device identity,
 * custom key-value data and manually reported exceptions. init must run first, because it fills
 * the shared Global state that every later method reads: context, process name, strategy, crash
 * directory and version type. Each setter logs an error and returns early while
 * Global.isInitialized is false. Only in the process whose name equals the package name does init
 * also start ApmGlobals and Radar and hand stored crash files to CrashUploader. Reported
 * exceptions are wrapped in a RifleExceptionHandler and passed to RifleHandler through
 * ThreadUtils.execute.
 */
package com.mm.rifle

import android.app.Application
import android.content.Context
import com.mm.radar.ApmGlobals
import com.mm.radar.VersionType
import com.mm.radar.defaultStrategy
import com.mm.radar.pagepath.PageManager
import com.mm.rifle.exception.RifleException
import com.mm.rifle.exception.RifleExceptionHandler
import com.mm.rifle.exception.RifleExceptionType
import java.util.UUID

object Rifle {

    /**
     * @param context
     * @param vt          版本类型
     * @param strategy    配置策略
     * @param curProcessName 正在初始化的进程名
     */
    @JvmStatic
    fun init(
        context: Context, appId: String, vt: VersionType,
        strategy: UserStrategy? = null, curProcessName: String? = null
    ) {
        // A second call is ignored entirely, so a strategy or appId passed later has no effect.
        if (Global.isInitialized) return

        Global.context = context.applicationContext

        // Without a given name the name is looked up from the context. Global.curProcessName is
        // then read back from CrashUtil, so both hold the same value.
        if (curProcessName.isNullOrEmpty()) {
            CrashUtil.setProcessName(ProcessNameImpl.getProcessName(context))
        } else {
            CrashUtil.setProcessName(curProcessName)
        }

        Global.curProcessName = CrashUtil.getProcessName()

        RifleApi.checkOverseaApp(appId)

        // A null strategy gets the CrashHelper default for vt. A given strategy keeps its
        // settings, receives a default apm strategy only when it has none, and is stored as the
        // same object the caller holds.
        if (strategy == null) {
            Global.strategy = CrashHelper.defaultStrategy(vt)
        } else {
            if (strategy.apmStrategy == null) {
                strategy.apmStrategy = defaultStrategy(vt)
            }

            Global.strategy = strategy
        }

        // 仅在主进程中初始化 Apm 和 Radar
        if (context.getPackageName() == Global.curProcessName) {
            // With a strategy, its version code (or -1 when null), version name, channel and a
            // page-name adapter are passed on. Without one, only context, vt and appId are.
            if (strategy != null) {
                ApmGlobals.Instance.init(
                    context,
                    vt,
                    appId,
                    strategy.versionCode?.toLong() ?: -1L,
                    strategy.versionName,
                    null, strategy.channel,
                    PageNameProviderAdapter(strategy.pageNameProvider)
                )
            } else {
                ApmGlobals.Instance.init(context, vt, appId)
            }

            // The non-null assertion relies on the init call just above having set apmGlobals.
            ApmGlobals.Instance.apmGlobals!!.initAppVersion()
            Radar.init(
                (context.getApplicationContext() as Application), Global.strategy.apmStrategy,
                vt, Global.strategy.getLibraryLoader()
            )
        }

        // Uncaught throwables from ThreadUtils work are forwarded to CrashHelper.onRifleCrash, and
        // its result is returned to ThreadUtils.
        ThreadUtils.setUnCatchExceptionCallback(object : ThreadUtils.UnCatchExceptionCallback {
            override fun onCrash(e: Throwable): Boolean {
                return CrashHelper.onRifleCrash(e)
            }
        })

        Global.crashHomeDir = CrashUtil.getDefaultCrashDir(context)

        Global.versionType = vt
        // Only VersionType.Debug makes the build debuggable, which in turn enables console
        // printing in RifleLog.
        Global.debuggable = vt == VersionType.Debug
        Global.commonInfo.startTimeMillis = System.currentTimeMillis()
        RifleLog.setPrintConsole(Global.debuggable)

        // The native and Java collectors are installed only when the stored strategy enables them.
        if (Global.strategy.isEnableNativeCollector) {
            NativeCollector.init()
        }
        if (Global.strategy.isEnableJavaCollector) {
            JavaCollector.init()
        }

        MacAddressHelper.canReadMacAddress = Global.strategy.isCanReadMacAddress()
        Global.isInitialized = true
        Global.appId = appId
        PageManager.getInstance().registerCallback(AppEventListener())

        // Handling of local crash files runs only in the main process, after the crash home
        // directory and strategy have been set above.
        if (context.getPackageName() == Global.curProcessName) {
            CrashUploader.handleLocalFiles()
        }
        MacAddressHelper.tryReportCodeBoot();
    }

    @JvmStatic
    fun setLogger(crashLog: ICrashLog?) {
        CrashLog.sCrashLogImpl = crashLog
    }

    /**
     * 测试native crash
     */
    @JvmStatic
    fun testNativeCrash() {
        NativeCollector.testNativeCrash()
    }

    /**
     * 测试线程中触发的native crash
     */
    @JvmStatic
    fun testNativeThreadCrash() {
        NativeCollector.testNativeThreadCrash()
    }

    /**
     * 测试java crash
     */
    @JvmStatic
    fun testJavaCrash() {
        JavaCollector.javaCrash()
    }

    /**
     * 设置userId
     *
     * @param userId 用于和用户关联的id，为空时使用 unknown
     */
    @JvmStatic
    fun setUserId(userId: String?) {
        if (!Global.isInitialized) {
            CrashLog.e("set userId error, crash collector do not initialized")
            return
        }

        // A null or blank id becomes "unknown". The stored value is mirrored to apmGlobals only
        // when that exists.
        Global.commonInfo.setUserId(if (userId.isNullOrBlank()) "unknown" else userId)
        ApmGlobals.Instance.apmGlobals?.userId = Global.commonInfo.getUserId()
    }

    /**
     * 设置安卓id
     *
     * @param useLast 默认为true，则取缓存的androidId，如果不存在或false，则直接使用androidId，如果androidId为空则使用uuid
     */
    @JvmOverloads
    @JvmStatic
    fun setAndroidId(androidId: String?, useLast: Boolean = true) {
        if (!Global.isInitialized) {
            CrashLog.e("set userId error, crash collector do not initialized")
            return
        }

        val sharedPreferences = Global.context.getSharedPreferences(
            "rifle_configs_androidid",
            Context.MODE_PRIVATE
        )
        // With useLast true, a cached id wins over the argument: a cached "x" stays the device id
        // even if a new id is passed. With useLast false and a non-blank id, the cache is skipped
        // and then overwritten.
        if (useLast || androidId.isNullOrBlank()) {
            val lastId: String? = sharedPreferences.getString("aid", null)
            if (!lastId.isNullOrEmpty()) {
                Global.commonInfo.deviceId = lastId
                return
            }
        }

        val aId: String
        // A blank id with no cached value yields a random UUID. Because it is saved below, later
        // calls with useLast reuse it.
        if (androidId.isNullOrBlank()) {
            aId = UUID.randomUUID().toString()
        } else {
            aId = androidId
        }

        Global.commonInfo.deviceId = aId

        sharedPreferences.edit().putString("aid", aId).apply()
    }

    @JvmStatic
    fun getAndroidId(): String? {
        return Global.commonInfo.deviceId
    }

    @JvmStatic
    fun putUserKeyValue(key: String, value: String?) {
        if (!Global.isInitialized) {
            CrashLog.e("putUserKeyValue error, crash collector do not initialized")
            return
        }

        Global.commonInfo.putUserKeyValue(key, value)
    }

    @JvmStatic
    fun putUserKeyValue(key: String, value: Number?) {
        if (!Global.isInitialized) {
            CrashLog.e("putUserKeyValue error, crash collector do not initialized")
            return
        }

        Global.commonInfo.putUserKeyValue(key, value)
    }

    /**
     * 是否允许获取mac地址
     *
     * @param canReadMacAddress
     */
    @JvmStatic
    fun setCanReadMacAddress(canReadMacAddress: Boolean) {
        if (!Global.isInitialized) {
            CrashLog.e("setCanReadMacAddress error, crash collector do not initialized")
            return
        }

        MacAddressHelper.setCanReadMacAddress(canReadMacAddress)
    }

    /**
     * 自定义上报错误或异常
     *
     * @param throwable
     * @param happenThread 发生异常的线程
     */
    @JvmOverloads
    @JvmStatic
    fun reportException(
        throwable: Throwable,
        happenThread: Thread = Thread.currentThread()
    ) {
        // Wraps the throwable in a default JAVA-type RifleException and delegates to the overload
        // below.
        reportException(
            RifleException.Builder(RifleExceptionType.JAVA).build(),
            happenThread, throwable
        )
    }

    @JvmOverloads
    @JvmStatic
    fun reportException(
        exception: RifleException? = RifleException.Builder(RifleExceptionType.JAVA).build(),
        happenThread: Thread = Thread.currentThread(),
        throwable: Throwable = Throwable()
    ) {
        // Nothing is reported for a null exception or before init; the call is only logged.
        if (exception == null || !Global.isInitialized) {
            CrashLog.i("reportException error, rifle is not isInitialized")
            return
        }
        // The calling thread is recorded separately from happenThread, since the two can differ
        // when a caller reports on behalf of another thread.
        val dumpThread = Thread.currentThread()
        ThreadUtils.execute(Runnable {
            RifleHandler.get().handle(
                RifleExceptionHandler(
                    happenThread,
                    dumpThread,
                    exception,
                    throwable
                )
            )
        })
    }
}
