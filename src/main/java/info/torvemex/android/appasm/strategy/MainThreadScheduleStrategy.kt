/*
 * Binds the origin queue to the Android main thread: schedule() refuses to run elsewhere, and
 * nodes whose bean is RunOnMainThread are routed there. Costs are stored as text, alternating key
 * and value lines.
 */
package info.torvemex.android.appasm.strategy

import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlin.text.Charsets

class MainThreadScheduleStrategy<T : Any>(private val storeFile: File,
                                          workerNumber: Int,
                                          configExecutor: (T) -> Unit) : HigherCostFirstStrategy<T>(workerNumber, configExecutor) {

    override fun mustRunOnOriginThread(next: NodeInfo) = next.bean is RunOnMainThread

    override fun restoreScheduleCosts(): Map<Int, Long> {
        return if (storeFile.exists() && storeFile.isFile) {
            storeFile.bufferedReader().useLines { lines ->
                // lines alternate between key and value
                lines.windowed(2, 2) { (key, value) -> Pair(key.toInt(), value.toLong()) }.toMap()
            }
        } else emptyMap()
    }

    override fun saveScheduleCosts(costsMap: Map<Int, Long>) {
        // FileOutputStream truncates an existing file, so each save replaces the whole stored map.
        OutputStreamWriter(FileOutputStream(storeFile), Charsets.UTF_8).use { os ->
            costsMap.forEach { (k, v) ->
                os.write(k.toString() + "\n")
                os.write(v.toString() + "\n")
            }
        }
    }

    override fun schedule() {
        // Comparing loopers checks whether the calling thread is the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalAccessException("This strategy must be scheduled from main thread.")
        }
        super.schedule()
    }
}
