package com.mm.rifle

import android.app.Activity

/**
 * A null provider makes every page name null.
 */
class PageNameProviderAdapter(private val p: IPageNameProvider?) : com.mm.radar.IPageNameProvider {
    override fun getPageName(activity: Activity): String? {
        return p?.getPageName(activity)
    }
}
