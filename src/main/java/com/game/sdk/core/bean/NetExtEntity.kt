/*
 * Mutable holder for local time, network and time zone strings, all nullable.
 */
package com.game.sdk.core.bean

data class NetExtEntity(var localTime: String?, var net: String?, var timeZone: String?)
