/*
 * Turns one JSON metrics record into the flat string map that NetworkMetricsSdkAdapter later
 * submits. Every field is read through stringValue, which treats a missing key, JSON null and text
 * that is blank after trimming all as absent. map then fills defaults: empty text for descriptive
 * fields, and "0" for timings, sizes and code.
 */
package com.game.sdk.network.metrics

import org.json.JSONObject

object NetworkMetricsModelMapper {

    private const val ERR_MAX_LEN = 100

    data class MappedReport(
        val submitParams: MutableMap<String, String>,
    )

    private fun JSONObject.stringValue(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val value = optString(key, "").trim()
        return value.takeIf { it.isNotEmpty() }
    }

    private fun truncate(value: String, maxLen: Int): String = value.take(maxLen)

    fun map(json: JSONObject): MappedReport? {
        // A record with no usable url yields null, and the caller drops it.
        val url = json.stringValue("url") ?: return null
        if (url.isEmpty()) return null

        // linkedMapOf keeps insertion order, so keys come out as listed. err_msg takes priority
        // over err, and the result is cut to 100 chars, so a 250-char message keeps its first 100.
        val params = linkedMapOf<String, String>(
            "url" to url,
            "scheme" to (json.stringValue("scheme") ?: ""),
            "op" to (json.stringValue("op") ?: ""),
            "ts" to (json.stringValue("ts") ?: ""),
            "t_all" to (json.stringValue("t_all") ?: "0"),
            "t_dns" to (json.stringValue("t_dns") ?: "0"),
            "t_conn" to (json.stringValue("t_conn") ?: "0"),
            "t_ssl" to (json.stringValue("t_ssl") ?: "0"),
            "t_start" to (json.stringValue("t_start") ?: "0"),
            "t_rsp" to (json.stringValue("t_rsp") ?: "0"),
            "code" to (json.stringValue("code") ?: "0"),
            "http_ver" to (json.stringValue("http_ver") ?: ""),
            "tls_ver" to (json.stringValue("tls_ver") ?: ""),
            "rip" to (json.stringValue("rip") ?: ""),
            "s_up" to (json.stringValue("s_up") ?: "0"),
            "s_down" to (json.stringValue("s_down") ?: "0"),
            "err_code" to (json.stringValue("err_code") ?: ""),
            "err" to truncate(
                json.stringValue("err_msg") ?: json.stringValue("err") ?: "",
                ERR_MAX_LEN
            ),
        )

        // These optional fields go in under extra_ keys only when present; report later fills
        // extra_net itself when it is missing here.
        json.stringValue("is_httpdns")?.let { params["extra_is_httpdns"] = it }
        json.stringValue("net")?.let { params["extra_net"] = it }

        return MappedReport(params)
    }
}
