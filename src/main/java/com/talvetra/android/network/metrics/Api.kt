/*
 * A plain OkHttp client with 10 s connect and read timeouts, shared by both methods. doGet adds
 * the params as encoded query parameters, doPost sends them as a form body, and both go through
 * execute, which returns the body as text.
 */
package com.talvetra.android.network.metrics

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The default transport: OkHttp, the params as query (GET) or form (POST); a non-2xx reply throws.
 */
class Api : IApi {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    override fun doGet(url: String, params: Map<String, String>): String {
        // toHttpUrl throws IllegalArgumentException when the url is malformed.
        val httpUrl = url.toHttpUrl().newBuilder().apply {
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        return execute(Request.Builder().url(httpUrl).get().build())
    }

    override fun doPost(url: String, params: Map<String, String>): String {
        val body = FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
        return execute(Request.Builder().url(url).post(body).build())
    }

    private fun execute(request: Request): String {
        // use closes the response on every path, including the throw below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from ${request.url}")
            // A missing body gives an empty string rather than null.
            return response.body?.string().orEmpty()
        }
    }
}
