/*
 * Holds the key names shared by the config code, a JSON parser that returns null instead of
 * throwing, and a clamp.
 */
@file:JvmName("ConfigManagerKt")

package com.mm.radar.config

import org.json.JSONObject

internal const val KEY_LAG = "lagUploadRatio"

internal const val KEY_PAGE_TIME = "slowUploadRatio"

//ANR UPLOAD RATIO
internal const val KEY_ANR = "anrUploadRatio"

//MEMORY ALERT UPLOAD RATIO
internal const val KEY_MEMORY_ALERT = "memPeakUploadRatio"

//MEMORY LEAK UPLOAD RATIO
internal const val KEY_MEMORY_LEAK = "memLeakUploadRatio"

/**
 * A suffix appended to a ratio key to name where that switch's last roll time is stored.
 */
internal const val KEY_PRE_TIME_MILLIS = "_previousCalculateTimeMillis"

internal const val KEY_SERVER_CONFIG = "radar_server_config"

internal const val KEY_LOCAL_CONFIG = "radar_local_config"

/**
 * Gives null for empty or malformed text, so callers treat both as no stored config.
 */
internal fun newJsonSafe(text: String): JSONObject? {
    return try {
        if (text.isEmpty()) {
            null
        } else {
            JSONObject(text)
        }
    } catch (e: Throwable) {
        null
    }
}

/**
 * Clamps value to min..max; for example, inRange(0.95, 0.4, 0.9) is 0.9.
 */
internal fun inRange(value: Double, min: Double, max: Double): Double {
    return Math.min(max, Math.max(min, value))
}
