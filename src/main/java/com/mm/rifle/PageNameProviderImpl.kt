/*
 * Default page naming: the activity's class name is its page name, and its hash code string tells
 * instances apart.
 */
package com.mm.rifle

import android.app.Activity

object PageNameProviderImpl : IPageNameProvider() {
    override fun getPageName(activity: Activity): String {
        return activity.javaClass.name
    }

    override fun getSecondaryPageName(activity: Activity): String {
        return activity.hashCode().toString()
    }
}
