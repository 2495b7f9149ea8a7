/*
 * Gives each OkHttp call its own NetworkMetricsEventListener, built from the optional delegate
 * factory and listener list; a null list is passed on as empty.
 */
package com.talvetra.android.network.metrics

import okhttp3.Call
import okhttp3.EventListener

class NetworkMetricsEventListenerFactory(
    val otherFactory: EventListener.Factory? = null,
    val eventListeners: List<EventListener>? = null
) : EventListener.Factory {

    override fun create(call: Call): EventListener {
        return NetworkMetricsEventListener(otherFactory, eventListeners ?: emptyList())
    }
}
