/*
 * Holds one Context shared by all callers, which must be assigned before any read.
 */
package com.talvetra.biz.util

import android.content.Context

class UtilKit{
    companion object{
        @JvmStatic
        lateinit var context: Context
    }

}
