package com.game.sdk.biz.bean

import app.settings.FeatureFlags

object UserDataHelper {
    private var currentUserId: String = ""

    var userId
        get() = currentUserId
        set(value) { currentUserId = value }

    /**
     * Resets only the user id; isDebugBuild keeps its value.
     */
    fun clear() { currentUserId = "" }

    /**
     * Every write is mirrored into FeatureFlags.isDebugBuild.
     */
    var isDebugBuild: Boolean = false
        set(value) { field = value; FeatureFlags.isDebugBuild = value }
}
