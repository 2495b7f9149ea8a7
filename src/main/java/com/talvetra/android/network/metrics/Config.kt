package com.talvetra.android.network.metrics

/**
 * What every report carries (app, version, user id) and the transports to use instead of [Api].
 */
data class Config(
    val app: String,
    val version: String,
    val uid: () -> String,
    val host: String? = null,
    val submitAlternative: IApi? = null,
    val fetchAlternative: IApi? = null,
)
