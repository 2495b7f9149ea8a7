package com.talvetra.android.network.metrics

import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The metrics strategy: whether reports are sent, how they are sampled, which hosts are measured
 * (host -> type; a key starting with "." matches every sub-domain) and the service domains the
 * strategy is fetched from and reports go to. A domain that fails is left for the next one.
 *
 * The domains of the default strategy come from the system property [DOMAINS_PROPERTY]
 * (comma-separated).
 */
class Strategy() {

    var enabled: Boolean = false
        private set
    var errorMaxTime: Int = DEFAULT_ERROR_MAX_TIME
        private set
    var successRate: Int = 0
        private set
    var errorRate: Int = 0
        private set

    private val domains = CopyOnWriteArrayList(defaultDomains())
    private var fetchPath = DEFAULT_FETCH_PATH
    private var uploadPath = DEFAULT_UPLOAD_PATH
    private val hosts = LinkedHashMap<String, String>()
    private val current = AtomicInteger(0)

    val configDomains: List<String>
        get() = domains.toList()

    constructor(json: String) : this() {
        val o = JSONObject(json)
        enabled = o.optBoolean("enabled", false)
        errorMaxTime = o.optInt("errorMaxTime", DEFAULT_ERROR_MAX_TIME)
        successRate = o.optInt("successRate", 0).coerceIn(0, 100)
        errorRate = o.optInt("errorRate", 0).coerceIn(0, 100)
        fetchPath = o.optString("fetchPath", DEFAULT_FETCH_PATH)
        uploadPath = o.optString("uploadPath", DEFAULT_UPLOAD_PATH)
        o.optJSONArray("domains")?.let { list ->
            val given = (0 until list.length()).map { list.getString(it).trim() }.filter { it.isNotEmpty() }
            if (given.isNotEmpty()) replaceConfigDomains(given.toSet())
        }
        o.optJSONObject("hosts")?.let { map ->
            map.keys().forEach { hosts[it.lowercase()] = map.getString(it) }
        }
    }

    fun replaceConfigDomains(newDomains: Set<String>) {
        if (newDomains.isEmpty()) return
        domains.clear()
        domains.addAll(newDomains)
        current.set(0)
    }

    /** (true, type) when the host is measured, else (false, ""). */
    fun isMatch(host: String): Pair<Boolean, String> {
        val h = host.lowercase()
        hosts[h]?.let { return true to it }
        hosts.entries.firstOrNull { it.key.startsWith(".") && (h.endsWith(it.key) || h == it.key.substring(1)) }
            ?.let { return true to it.value }
        return false to ""
    }

    fun fetchApi(): String = domain() + fetchPath

    fun uploadApi(): String = domain() + uploadPath

    /** A request to the current domain failed: the next request goes to the next domain. */
    fun errorIncrease() {
        current.incrementAndGet()
    }

    private fun domain(): String {
        val list = domains.toList()
        if (list.isEmpty()) return ""
        val d = list[Math.floorMod(current.get(), list.size)].trimEnd('/')
        return if (d.startsWith("http://") || d.startsWith("https://")) d else "https://$d"
    }

    companion object {
        const val DOMAINS_PROPERTY = "network.metrics.domains"
        private const val DEFAULT_DOMAINS = "https://network-metrics.example"
        private const val DEFAULT_FETCH_PATH = "/metrics/strategy"
        private const val DEFAULT_UPLOAD_PATH = "/metrics/upload"
        private const val DEFAULT_ERROR_MAX_TIME = 10_000

        private fun defaultDomains(): List<String> =
            System.getProperty(DOMAINS_PROPERTY, DEFAULT_DOMAINS).split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
