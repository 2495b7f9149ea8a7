/*
 * Debug-build plugin listener that logs each plugin lifecycle step under one log tag. For each
 * reported issue it first hands the issue to the release listener and then logs it as an error, so
 * debug builds keep the same ANR and leak records.
 */
package com.mm.rifle

import android.util.Log
import com.tencent.matrix.plugin.Plugin
import com.tencent.matrix.plugin.PluginListener
import com.tencent.matrix.report.Issue
import org.json.JSONObject

object MatrixDebugPluginListener : PluginListener {
    override fun onInit(plugin: Plugin) {
        Log.d(
            "-radar-plugin-",
            "${plugin.tag} init"
        )
    }

    override fun onStart(plugin: Plugin) {
        Log.d(
            "-radar-plugin-",
            "${plugin.tag} start"
        )
    }

    override fun onStop(plugin: Plugin) {
        Log.d(
            "-radar-plugin-",
            "${plugin.tag} stop"
        )
    }

    override fun onDestroy(plugin: Plugin) {
        Log.d(
            "-radar-plugin-",
            "${plugin.tag} destroy"
        )
    }

    /**
     * Gives null when the key is absent; a present value of another type fails the reified cast
     * instead.
     */
    private inline fun <reified T> JSONObject.getOrNull(key: String): T? {
        return if (this.has(key)) {
            this[key] as T
        } else {
            null
        }
    }

    override fun onReportIssue(issue: Issue) {
        MatrixPluginListener.onReportIssue(issue)
        Log.e("-radar-plugin-", issue.toString())
    }
}
