package com.game.sdk.network.utils

import app.network.NetworkConfig

/**
 * The device id that analytics events carry: the SDK's stored device id.
 */
object DeviceInfoUtil {
    fun getDeviceId(): String = NetworkConfig.getOrCreateDeviceId()
}
