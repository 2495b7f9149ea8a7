/*
 * Forwards the notification permission outcome to PushManager: a grant reports allGranted, and any
 * denial reports false whatever doNotAskAgain says.
 */
package com.game.sdk.bridge

import com.game.sdk.push.PushManager
import com.hjq.permissions.OnPermissionCallback

/** 通知权限申请结果回调，透传给 PushManager。 */
class NotificationPermissionCallback : OnPermissionCallback {
    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
        PushManager.onNotificationPermissionResult(allGranted)
    }
    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        PushManager.onNotificationPermissionResult(false)
    }
}
