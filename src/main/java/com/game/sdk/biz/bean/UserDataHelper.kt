package com.game.sdk.biz.bean

import app.settings.FeatureFlags

object UserDataHelper {
    private var userSessionId: String = ""

    var userId
        get() = userSessionId
        set(value) { userSessionId = value }

    /**
     * Resets only the session id; isDebugBuild keeps its value.
     */
    fun clear() { userSessionId = "" }

    /**
     * Every write is mirrored into FeatureFlags.enabled.
     */
    var isDebugBuild: Boolean = false
        set(value) { field = value; FeatureFlags.enabled = value }
}
