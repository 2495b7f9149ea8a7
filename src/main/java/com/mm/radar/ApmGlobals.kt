/*
 * Holds process-wide app identity for monitoring in a single instance that Instance.init builds
 * and stores in apmGlobals, which stays null until then. Version fields may start unset (-1 or
 * null) and be filled later by initAppVersion from the package manager.
 */
package com.mm.radar

import android.content.Context
import android.os.Build
import org.json.JSONException
import org.json.JSONObject

data class ApmGlobals(
    @JvmField val context: Context,
    @JvmField val versionType: VersionType,

    /**
     * 应用号
     */
    @JvmField val appId: String,

    /**
     * 版本号
     */
    @JvmField var appVersionCode: Long = -1,

    /**
     * 版本名
     */
    @JvmField var appVersionName: String?,

    /**
     * 用户ID
     */
    @JvmField var userId: String? = null,

    /**
     * 渠道号
     */
    @JvmField var channel: String? = null,

    /**
     * 页面名字的提供者
     */
    @JvmField var pageNameProvider: IPageNameProvider? = null
) {

    /**
     * Set once when the instance is constructed, so it records when init ran.
     */
    @JvmField val appStartTimeMills = System.currentTimeMillis()

    private val userAttributes = JSONObject()

    /**
     * Returns a copy made by reparsing the JSON text, so callers cannot change the shared object.
     */
    @Synchronized
    fun getUserAttributes() = try {
        JSONObject(userAttributes.toString())
    } catch (e: JSONException) {
        JSONObject()
    }

    fun initAppVersion() {
        // Skips the lookup only when both name and code were supplied; if either is missing, both
        // are overwritten from the package info.
        if (appVersionName != null && appVersionCode != -1L) {
            return
        }

        try {
            context.packageManager.getPackageInfo(context.packageName, 0).also {
                appVersionName = it.versionName
                // longVersionCode exists from API 28 (P); older releases only expose the int
                // versionCode.
                appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    it.versionCode.toLong()
                }
            }
        } catch (e: Throwable) {
            // On any failure, such as a missing package, the fields are left non-default (name not
            // null, code not -1), so later calls return early and do not retry.
            appVersionName = "unknown"
            appVersionCode = 0
        }
    }

    companion object Instance {

        var apmGlobals: ApmGlobals? = null

        /**
         * 一定要先初始化完成后才能使用
         *
         * @param context 上下文
         * @param versionType 主端版本
         * @param appId appId
         * @param appVersionCode 版本号
         * @param appVersionName 版本名
         * @param userId 用户ID
         * @param channel 渠道
         * @param pageNameProvider 页面名字提供者，用于生成页面名字
         */
        fun init(
            context: Context,
            versionType: VersionType,
            appId: String,
            appVersionCode: Long = -1,
            appVersionName: String? = null,
            userId: String? = null,
            channel: String? = null,
            pageNameProvider: IPageNameProvider? = null
        ) {
            // Each call replaces the previous instance; nothing prevents re-initialisation.
            apmGlobals = ApmGlobals(
                context, versionType, appId,
                appVersionCode, appVersionName, userId, channel,
                pageNameProvider
            )
        }
    }


}
