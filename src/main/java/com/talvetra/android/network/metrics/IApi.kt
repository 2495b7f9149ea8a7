/*
 * GET and POST calls with string parameters that return a string and may throw IOException.
 */
package com.talvetra.android.network.metrics

import java.io.IOException

interface IApi {

    @Throws(IOException::class)
    fun doGet(url: String, params: Map<String, String>): String

    @Throws(IOException::class)
    fun doPost(url: String, params: Map<String, String>): String
}
