/*
 * Measures one OkHttp call from the events OkHttp fires during it. Each timed step keeps its start
 * time in a field and, at the matching later event, writes the elapsed milliseconds into params
 * under a short key; sizes, status, address and versions are written as they appear. callEnd or
 * callFailed runs finish, which adds the total and any error and then submits a copy if the
 * fetched strategy allows it. Every event is relayed to the listeners in others.
 */
package com.talvetra.android.network.metrics

import android.os.Build
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

/**
 * Records one call's timings (dns, connect, tls, request start, first response byte, total), sizes,
 * status and error, and when the call ends hands them to the metrics upload if the strategy measures
 * its host. Every event is passed on to the other factory's listener and the given listeners.
 */
class NetworkMetricsEventListener(
    private val otherFactory: EventListener.Factory?,
    private val eventListeners: List<EventListener>,
) : EventListener() {

    /**
     * Starts as the given listeners only. callStart, OkHttp's first event for a call, replaces it
     * with the factory's listener for this call followed by those listeners.
     */
    private var others: List<EventListener> = eventListeners
    /**
     * Insertion-ordered, so a copy lists keys in the order events first set them, starting with
     * url. A key set twice keeps its first position but its last value.
     */
    private val params = linkedMapOf<String, String>()
    private var callStart = 0L
    private var dnsStart = 0L
    private var connectStart = 0L
    private var secureStart = 0L
    private var requestStart = 0L

    /** The recorded values; complete once the call has ended or failed. */
    val metrics: Map<String, String>
        get() = synchronized(params) { LinkedHashMap(params) }

    private fun now() = System.currentTimeMillis()

    /**
     * Stores every value as text under the params lock, so metrics can copy it from another
     * thread. A null value is stored as an empty string.
     */
    private fun put(key: String, value: Any?) = synchronized(params) { params[key] = value?.toString().orEmpty() }

    private inline fun forward(block: (EventListener) -> Unit) = others.forEach(block)

    override fun callStart(call: Call) {
        others = listOfNotNull(otherFactory?.create(call)) + eventListeners
        callStart = now()
        put("url", call.request().url)
        put("scheme", call.request().url.scheme)
        put("op", call.request().method)
        put("ts", callStart)
        forward { it.callStart(call) }
    }

    /**
     * Events that have nothing to measure are only relayed.
     */
    override fun proxySelectStart(call: Call, url: HttpUrl) = forward { it.proxySelectStart(call, url) }

    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) = forward { it.proxySelectEnd(call, url, proxies) }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStart = now()
        forward { it.dnsStart(call, domainName) }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        put("t_dns", now() - dnsStart)
        forward { it.dnsEnd(call, domainName, inetAddressList) }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStart = now()
        put("rip", inetSocketAddress.address?.hostAddress)
        forward { it.connectStart(call, inetSocketAddress, proxy) }
    }

    override fun secureConnectStart(call: Call) {
        secureStart = now()
        forward { it.secureConnectStart(call) }
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        put("t_ssl", now() - secureStart)
        handshake?.let { put("tls_ver", it.tlsVersion.javaName) }
        forward { it.secureConnectEnd(call, handshake) }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        put("t_conn", now() - connectStart)
        forward { it.connectEnd(call, inetSocketAddress, proxy, protocol) }
    }

    /**
     * A failed attempt still records t_conn. If OkHttp then tries another route, connectStart
     * resets the clock and the later attempt's time replaces this one.
     */
    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        put("t_conn", now() - connectStart)
        forward { it.connectFailed(call, inetSocketAddress, proxy, protocol, ioe) }
    }

    /**
     * Overwrites rip with the route's address. A pooled connection fires no connect events, so for
     * it this is the only place rip and http_ver are set.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {
        put("rip", connection.route().socketAddress.address?.hostAddress)
        put("http_ver", connection.protocol())
        forward { it.connectionAcquired(call, connection) }
    }

    override fun connectionReleased(call: Call, connection: Connection) = forward { it.connectionReleased(call, connection) }

    override fun requestHeadersStart(call: Call) {
        requestStart = now()
        // Time from call start to the first request header write; for example, a call started at
        // 1000 ms with headers at 1180 ms gives t_start 180.
        put("t_start", requestStart - callStart)
        forward { it.requestHeadersStart(call) }
    }

    override fun requestHeadersEnd(call: Call, request: Request) = forward { it.requestHeadersEnd(call, request) }

    override fun requestBodyStart(call: Call) = forward { it.requestBodyStart(call) }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        put("s_up", byteCount)
        forward { it.requestBodyEnd(call, byteCount) }
    }

    override fun requestFailed(call: Call, ioe: IOException) = forward { it.requestFailed(call, ioe) }

    override fun responseHeadersStart(call: Call) {
        // Time from request start to the first response headers, which is the wait for the
        // server's first reply.
        put("t_rsp", now() - requestStart)
        forward { it.responseHeadersStart(call) }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        put("code", response.code)
        forward { it.responseHeadersEnd(call, response) }
    }

    override fun responseBodyStart(call: Call) = forward { it.responseBodyStart(call) }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        put("s_down", byteCount)
        forward { it.responseBodyEnd(call, byteCount) }
    }

    override fun responseFailed(call: Call, ioe: IOException) = forward { it.responseFailed(call, ioe) }

    /**
     * finish runs before callEnd is relayed, so metrics is already complete when the other
     * listeners hear of it.
     */
    override fun callEnd(call: Call) {
        finish(call, null)
        forward { it.callEnd(call) }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        finish(call, ioe)
        forward { it.callFailed(call, ioe) }
    }

    override fun canceled(call: Call) = forward { it.canceled(call) }

    override fun satisfactionFailure(call: Call, response: Response) = forward { it.satisfactionFailure(call, response) }

    override fun cacheHit(call: Call, response: Response) = forward { it.cacheHit(call, response) }

    override fun cacheMiss(call: Call) = forward { it.cacheMiss(call) }

    override fun cacheConditionalHit(call: Call, cachedResponse: Response) = forward { it.cacheConditionalHit(call, cachedResponse) }

    /** Completes the record and submits it when the strategy is on and measures the call's host. */
    private fun finish(call: Call, ioe: IOException?) {
        // Measured from callStart, so the total covers every retry and redirect within the call.
        val tAll = now() - callStart
        put("t_all", tAll)
        if (ioe != null) {
            put("err_code", ioe.javaClass.simpleName)
            // The message is cut to its first 100 characters, and a null message becomes empty.
            // err_code holds the exception's simple class name, for example
            // SocketTimeoutException.
            put("err", ioe.message.orEmpty().take(100))
        }
        safeInvoke {
            val strategy = StrategyFetcher.strategy.get()
            // isMatch gives whether the host is measured and which report type to use; a blank
            // type is treated as no match.
            val (matched, type) = strategy.isMatch(call.request().url.host)
            if (!strategy.enabled || !matched || type.isBlank()) return@safeInvoke
            // The submitted copy gets type and os_ver added, while params itself stays as
            // recorded.
            val map = metrics.toMutableMap()
            map["type"] = type
            map["os_ver"] = Build.VERSION.RELEASE.orEmpty()
            val code = map["code"].orEmpty()
            // A call is a success only if it threw nothing, recorded a non-zero code and finished
            // within errorMaxTime. For example, code 200 at 300 ms with errorMaxTime 5000 is a
            // success. The same call at 6000 ms is not, and neither is one that failed before its
            // headers and so has no code.
            val success = ioe == null && code.isNotEmpty() && code != "0" && tAll <= strategy.errorMaxTime
            NetworkMetricsStatistics.submit(success, tAll, map)
        }
    }
}
