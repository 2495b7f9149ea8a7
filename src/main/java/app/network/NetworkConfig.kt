/*
 * Builds the HTTP configuration that the Retrofit-based network library runs on, and supplies the
 * values it needs: a base URL chosen by the debug flag, a persisted device id, the locale country
 * and language, an error handler and a cookie jar. createHttpConfig collects headers and common
 * request params through CommonParamUtils, using the locale values read at that moment.
 * initRetrofit then passes that config to RetrofitFactory and installs the cookie jar, so a config
 * must be built and passed to initRetrofit before requests go out.
 */
package app.network

import android.content.Context
import android.text.TextUtils
import app.settings.FeatureFlags
import com.game.sdk.network.utils.CommonParamUtils
import com.talvetra.biz.util.DeviceUtils
import com.talvetra.mdp.netlib.RetrofitFactory
import com.talvetra.mdp.netlib.exception.HttpBaseException
import com.talvetra.mdp.netlib.exception.NetErrorHandler
import com.talvetra.mdp.netlib.http.HttpConfig
import com.talvetra.mdp.netlib.http.HttpLogger
import com.talvetra.mdp.netlib.http.HttpLoggingInterceptor
import com.talvetra.mdp.netlib.util.NetError
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONObject
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLHandshakeException

/**
 * Shared networking bootstrap: HTTP config, device id, locale values and the session cookie.
 */
object NetworkConfig {

    // ==================== HTTP ====================

    fun createHttpConfig(context: Context): HttpConfig {
        // The logger is attached at level NONE, so nothing is logged. Country and language are
        // read only once, when this config is built.
        return HttpConfig()
            .setBaseUrl(getBaseUrl())
            .addRetrofitConverter(GsonConverterFactory.create())
            .addInterceptor(HttpLogger.create().setLevel(HttpLoggingInterceptor.Level.NONE))
            .setErrorHandler(createErrorHandler())
            .setHeader(CommonParamUtils.buildHeaders(context))
            .setCommonParams(CommonParamUtils.buildRequestParams(getCountryCode(), getLanguage2()))
    }

    fun getOrCreateDeviceId(): String {
        var deviceId = DeviceUtils.getDeviceID()
        // An empty stored id is replaced by a random UUID and saved. Later calls then return that
        // same UUID for as long as DeviceUtils keeps it.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString()
            DeviceUtils.saveDeviceID(deviceId)
        }
        return deviceId
    }

    fun getCountryCode(): String = Locale.getDefault().country ?: "PH"

    fun getBaseUrl(): String {
        // The debug flag alone picks the staging host over the production host.
        return if (FeatureFlags.isDebugBuild) {
            "https://staging-api.example/"
        } else {
            "https://api.example/"
        }
    }

    fun getLanguage2(): String = Locale.getDefault().language ?: "en"

    // ==================== MDP / SDK ====================

    fun createErrorHandler(): NetErrorHandler = ErrorHandler()

    fun initRetrofit(httpConfig: HttpConfig) {
        RetrofitFactory.init(httpConfig)
        RetrofitFactory.setCookie(SessionCookieJar())
    }

    /**
     * Flattens only the top level of a JSON object into strings through optString, so
     * {"a":1,"b":"x"} becomes a="1", b="x". Null or empty input returns null. Malformed JSON, or
     * text that is not an object, throws inside the try and also returns null.
     */
    fun parseJsonToMap(json: String?): HashMap<String, String>? {
        if (TextUtils.isEmpty(json)) return null
        return try {
            val jsonObject = JSONObject(json)
            val map = HashMap<String, String>()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = jsonObject.optString(key, "")
            }
            map
        } catch (e: Exception) {
            null
        }
    }

    class ErrorHandler : NetErrorHandler {
        /**
         * Every branch yields null, so no NetError is produced whatever the throwable or the
         * report flag.
         */
        override fun handle(t: Throwable, report: Boolean): NetError? {
            return when {
                !report -> null
                t is HttpBaseException -> null
                t is UnknownHostException -> null
                t is UnknownServiceException -> null
                t is ConnectException -> null
                t is SSLHandshakeException -> null
                t is SocketTimeoutException -> null
                else -> null
            }
        }
    }

    class SessionCookieJar : CookieJar {
        /**
         * Cookies sent by the server are dropped. The only cookie ever sent is the one built in
         * loadForRequest.
         */
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {}

        /**
         * Sends at most one host-only cookie named SESSIONID, scoped to the request's host and
         * carrying CommonParamUtils.getCookie(). A null or empty stored cookie gives an empty
         * list.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val cookies = mutableListOf<Cookie>()
            if (!TextUtils.isEmpty(CommonParamUtils.getCookie())) {
                val cookieBuilder = Cookie.Builder()
                    .hostOnlyDomain(url.host)
                CommonParamUtils.getCookie()?.let { cookieBuilder.name("SESSIONID").value(it) }
                cookies.add(cookieBuilder.build())
            }
            return cookies
        }
    }
}
