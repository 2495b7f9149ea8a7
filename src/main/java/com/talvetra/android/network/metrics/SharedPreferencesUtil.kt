/*
 * Writes string values into the private preferences file named by FILE, and each change is applied
 * asynchronously.
 */
package com.talvetra.android.network.metrics

import android.content.Context

object SharedPreferencesUtil {

    private const val FILE = "MMNetworkMetrics4Android"

    fun saveString(context: Context, key: String, value: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
