package app.defaults

import android.util.Log

/**
 * SDK logger: every message goes to logcat under the caller's tag.
 */
object Logger {
    fun info(tag: String, msg: String) { Log.i(tag, msg) }
    fun warn(tag: String, msg: String) { Log.w(tag, msg) }
    fun error(tag: String, msg: String) { Log.e(tag, msg) }
}
