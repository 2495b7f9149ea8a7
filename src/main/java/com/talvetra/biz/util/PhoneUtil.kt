/*
 * Reads the default locale's country and, through TelephonyManager obtained from UtilKit.context,
 * the SIM country, operator name and operator code. Each SIM getter starts from an empty string
 * and returns it when the service is missing, the value is null, or an exception is logged.
 * UtilKit.context must be assigned first, otherwise the lateinit access throws, is caught and
 * gives an empty result.
 */
package com.talvetra.biz.util

import android.content.Context
import android.telephony.TelephonyManager
import com.talvetra.module_log.LogUtils
import java.util.Locale

object PhoneUtil {
    /**
     * 获取系统默认地区
     */
    @JvmStatic
    fun getSystemCountryIso(): String =
        Locale.getDefault().country

    /**
     * 获取sim卡国家代码（大写）
     */
    @JvmStatic
    fun getSimCountryIso(): String {
        var simCountryIso = ""
        try {
            val context = UtilKit.context
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Upper-cased with the default locale, so "us" becomes "US".
            simCountryIso = telephonyManager?.simCountryIso?.uppercase(Locale.getDefault()) ?: ""
        } catch (e: Exception) {
            LogUtils.e(e)
        }
        return simCountryIso
    }

    /**
     * 获取sim卡当前运营商名称
     */
    @JvmStatic
    fun getSimOperatorName(): String {
        var simOperatorName = ""
        try {
            val context = UtilKit.context
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            simOperatorName = telephonyManager?.simOperatorName ?: ""
        } catch (e: Exception) {
            LogUtils.e(e)
        }

        return simOperatorName
    }

    /**
     * 获取sim卡当前运营商编号
     */
    @JvmStatic
    fun getSimOperatorNumeric(): String {
        var simOperatorNumeric = ""
        try {
            val context = UtilKit.context
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // simOperator describes the SIM issuer, not the network currently serving the device.
            simOperatorNumeric = telephonyManager?.simOperator ?: ""
        } catch (e: Exception) {
            LogUtils.e(e)
        }

        return simOperatorNumeric
    }

}
