package com.game.sdk.network.utils

import android.content.Context
import android.os.Build
import com.talvetra.mmutil.app.AppContext
import java.util.HashMap

/**
 * The session cookie (the login's imToken) and the headers and parameters that every request carries.
 */
object CommonParamUtils {

    @Volatile
    private var sessionCookie: String? = null

    fun setCookie(cookie: String?) { sessionCookie = cookie }

    fun getCookie(): String? = sessionCookie

    /** The session id is the login's session cookie, "" before a login. */
    fun getSessionId(): String = sessionCookie ?: ""

    /** The game's package carries no distribution channel, so callers use their own default. */
    fun getGapsChannel(): String? = null

    /** App package and version, then OS and device, e.g. "com.game/1.2 (Android 14; Pixel 8)". */
    fun getUserAgent(): String {
        val context = AppContext.getContext()
        var app = "unknown"
        if (context != null) {
            val version = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull()
            app = context.packageName + "/" + (version ?: "0")
        }
        return "$app (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    fun buildHeaders(context: Context): HashMap<String, String> = hashMapOf(
        "User-Agent" to getUserAgent(),
        "X-Package" to context.packageName,
        "X-Os-Version" to Build.VERSION.SDK_INT.toString()
    )

    fun buildRequestParams(countryCode: String, language: String): HashMap<String, String> = hashMapOf(
        "country" to countryCode,
        "lang" to language,
        "os" to "android"
    )
}
