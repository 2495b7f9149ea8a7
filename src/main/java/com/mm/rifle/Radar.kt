/*
 * Starts Matrix-based monitoring once per process. init stores the strategy and version type, then
 * starts the trace, memory leak and IO plugins the strategy enables. Once plugins run, it
 * registers Radar's app event callback and battery helper. Unless the strategy opts out of server
 * config, a server fetch runs, and its callback retries the start if local config did not start
 * the plugins. init sets apmStrategy and versionType before any plugin builder reads them.
 */
package com.mm.rifle

import android.app.Application
import android.content.Context
import com.mm.radar.ApmStrategy
import com.mm.radar.AppEventCallback
import com.mm.radar.VersionType
import com.mm.radar.config.ConfigManager
import com.mm.radar.pagepath.PageManager
import com.mm.radar.util.RadarBattery
import com.mm.radar.util.RadarDebugger
import com.tencent.matrix.Matrix
import com.tencent.matrix.iocanary.IOCanaryPlugin
import com.tencent.matrix.iocanary.config.IOConfig
import com.tencent.matrix.resource.ResourcePlugin
import com.tencent.matrix.resource.config.ResourceConfig
import com.tencent.matrix.trace.TracePlugin
import com.tencent.matrix.trace.config.TraceConfig
import com.tencent.matrix.util.MatrixLog
import java.io.File

object Radar {

    /**
     * Replaced in startPlugins by ConfigManager's local strategy, so it may differ from the one
     * passed to init.
     */
    lateinit var apmStrategy: ApmStrategy
        private set
    lateinit var versionType: VersionType
        private set


    /**
     * Set only after initInternal returns, so if that throws, a later init runs again.
     */
    private var inited = false

    private var libraryLoader: LibraryLoader? = null


    fun init(
        context: Application, strategy: ApmStrategy,
        vt: VersionType, libLoader: LibraryLoader?
    ) {
        if (inited) {
            return
        }
        this.libraryLoader = libLoader
        this.is64Bit = is64BitRuntime()
        this.apmStrategy = strategy
        this.versionType = vt
        initInternal(context)
        inited = true

    }


    private fun initInternal(ctx: Application) {
        PageManager.getInstance()
        /** MATRIX  */
        val isStartKits = startPlugins(ctx)
        // With server config off, local config decides once and no retry is scheduled.
        if (apmStrategy.donotConfigFromServer) {
            if (isStartKits) {
                configServices()
            }
            return
        }

        // The callback starts plugins only when the local start returned false, so the two paths
        // do not both start Matrix.
        ConfigManager.fetchServerConfig(Runnable {
            if (!isStartKits) {
                if (startPlugins(ctx)) {
                    configServices()
                }
            }
        })
        if (!isStartKits) {
            return
        }
        configServices()
    }


    private var is64Bit = true


    private fun newTracePlugin(context: Context): TracePlugin? {

        // Returns null only when both ANR tracing and page launch timing are off.
        if (!apmStrategy.anrOpen) {
            if (!apmStrategy.pageLaunchTimeOpen) {
                return null
            }
        }

        // Trace output lives under the app's private files directory.
        val path =
            File(context.filesDir, "_radar_trace_")

        if (!path.exists()) {
            path.mkdirs()
        }

        // FPS and evil-method tracing are always off. ANR, idle handler and signal ANR tracing
        // follow anrOpen, and startup tracing follows pageLaunchTimeOpen.
        val traceConfig: TraceConfig = TraceConfig.Builder()
            .dynamicConfig(
                DynamicConfigImpl
            )
            .enableFPS(false)
            .enableEvilMethodTrace(false)
            .enableAnrTrace(apmStrategy.anrOpen)
            .enableStartup(apmStrategy.pageLaunchTimeOpen)
            .enableIdleHandlerTrace(apmStrategy.anrOpen)
            .enableSignalAnrTrace(apmStrategy.anrOpen)
            .anrTracePath(File(path, "anr_trace").absolutePath)
            .printTracePath(File(path, "print_trace").absolutePath)
            .isDebug(false)
            .isDevEnv(versionType == VersionType.Debug)
            .build()

        return TracePlugin(traceConfig)
    }

    private fun newMemLeakPlugin(context: Application): ResourcePlugin? {
        if (!apmStrategy.memoryLeakOpen) {
            return null
        }
        // Fork-analyse mode is the one MatrixPluginListener needs before it parses leak details.
        val builder = ResourceConfig.Builder()
            .setDetectDebuger(true)
            .dynamicConfig(DynamicConfigImpl)
            .setAutoDumpHprofMode(ResourceConfig.DumpMode.FORK_ANALYSE)
        return ResourcePlugin(builder.build())
    }

    private fun newIoPlugin(): IOCanaryPlugin? {
        if (!apmStrategy.ioLeakOpen) {
            return null
        }
        return IOCanaryPlugin(
            IOConfig.Builder()
                .dynamicConfig(DynamicConfigImpl)
                .build()
        )
    }


    /**
     * Runs after plugins start, possibly from inside the server config callback.
     */
    internal fun configServices() {
        PageManager.getInstance().registerCallback(AppEventCallback())
        RadarBattery.get()
    }


    /** Matrix Plugin  */
    private fun startPlugins(application: Application): Boolean {
        // ConfigManager must be initialised with the given strategy before localStrategy is read;
        // the !! throws if it is still null.
        ConfigManager.init(apmStrategy)
        apmStrategy = ConfigManager.localStrategy!!
        // With every feature off, nothing is loaded, and returning false leaves room for the
        // server config retry.
        if (apmStrategy.allClose()) {
            return false
        }
        // The shared C++ runtime is loaded before Matrix starts, through the caller's loader when
        // one is given.
        try {
            if (libraryLoader != null) {
                libraryLoader!!.loadLibrary("c++_shared")
            } else {
                System.loadLibrary("c++_shared")
            }
        } catch (e: UnsatisfiedLinkError) {
            // Without the native runtime Matrix cannot run: the plugins stay off, the game goes on.
            RadarDebugger.e("radar plugins off, native library missing: " + e.message)
            return false
        }
        MatrixLog.setMatrixLogImp(null)
        val builder: Matrix.Builder = Matrix.Builder(application)
        //SDK debug log
        if (versionType == VersionType.Debug) {
            // Debug builds log every lifecycle event and issue, and still forward issues as
            // release builds do.
            builder.pluginListener(MatrixDebugPluginListener)
        } else {
            builder.pluginListener(MatrixPluginListener)
        }

        //trace

        newTracePlugin(application)?.also {
            builder.plugin(it)
        }
        //memory
        newMemLeakPlugin(application)?.also {
            builder.plugin(it)
        }
        //io
        newIoPlugin()?.also {
            builder.plugin(it)
        }

        // Only enabled plugins were added; Matrix starts all of them together.
        Matrix.init(builder.build()).startAllPlugins()
        return true
    }
}
