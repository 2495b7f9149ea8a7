/*
 * Implements the auto-tracker SDK's request bridge on a supplied OkHttpClient. It reports endpoint
 * URLs built from hostName and sends posts either blocking or on a background coroutine. Both post
 * variants build their request through buildRequest, which merges the headers set by setHeaders
 * with a fixed initEncrypt entry and sends params as a form body. The header map is read when each
 * request is built, so setHeaders affects only requests built after it is called.
 */
package app.tracking

import com.talvetra.autotracker.android.sdk.bridge.MATRequestBridger
import com.talvetra.autotracker.android.sdk.util.MATHttpUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

class TrackRequestBridge(
    private val client: OkHttpClient,
    private val hostName: String
) : MATRequestBridger {

    /**
     * This map is replaced as a whole by setHeaders and copied by buildRequest on each request.
     */
    private var headers: HashMap<String, String> = HashMap()

    /**
     * Blocks the calling thread until the body is read. use closes the response, and a missing
     * body gives "".
     */
    override fun post(url: String, params: MutableMap<String, String>?): String {
        return client.newCall(buildRequest(url, params)).execute().use { response ->
            response.body?.string().orEmpty()
        }
    }

    override fun getElementUrl(): String = "$hostName/point/report/noencrypt/getElements"

    /**
     * The request runs on the IO dispatcher and the callback runs on Main. Any HTTP status,
     * including an error status, reaches onSuccess with its body. Only thrown exceptions reach
     * onFail, whose message may be null.
     */
    override fun post(url: String, params: MutableMap<String, String>?, callback: MATHttpUtil.AutoTrackHttpCallBack?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = client.newCall(buildRequest(url, params)).execute()
                response.use { resp ->
                    val body = resp.body?.string().orEmpty()
                    withContext(Dispatchers.Main) {
                        callback?.onSuccess(body)
                    }
                }
            } catch (throwable: Throwable) {
                withContext(Dispatchers.Main) {
                    callback?.onFail(throwable.message)
                }
            }
        }
    }

    override fun saveSchemaUrl(): String {
        return "$hostName/point/report/saveSchemaBatch/noencrypt/datainf_hellodata_client_point"
    }

    override fun saveUrl(): String = "$hostName/point/report/noencrypt/save"

    override fun validateRegistrationUrl(): String {
        return "$hostName/points/validation/register/noencrypt/registerDeviceId"
    }

    fun setHeaders(headers: HashMap<String, String>) {
        this.headers = headers
    }

    @Suppress("DEPRECATION")
    private fun buildRequest(url: String, params: Map<String, String>?): Request {
            // Copying keeps the added entry out of the caller's map. An initEncrypt header set by
            // the caller is overwritten with "3".
            val allHeaders = HashMap(headers).apply {
                put("initEncrypt", "3")
            }

            val builder = Request.Builder().url(url)

            if (allHeaders.isNotEmpty()) {
            val headerBuilder = Headers.Builder()
                allHeaders.forEach { (key, value) ->
                    headerBuilder.add(key, value)
                }
            builder.headers(headerBuilder.build())
            }

            // Null or empty params add no body, so the request stays a GET. For example, a="1"
            // becomes a POST with the form-encoded body a=1.
            params.takeIf { !it.isNullOrEmpty() }?.let { map ->
                val formBody = FormBody.Builder()
                map.forEach { (key, value) ->
                    formBody.add(key, value)
                }
                builder.post(formBody.build())
            }

            return builder.build()
    }
}
