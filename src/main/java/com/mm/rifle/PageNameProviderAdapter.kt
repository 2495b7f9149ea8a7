/*
 * Bridges a local page name provider to Radar's interface; a null provider yields null names.
 */
package com.mm.rifle

import android.app.Activity

class PageNameProviderAdapter(private val provider: IPageNameProvider?) : com.mm.radar.IPageNameProvider {
    override fun getPageName(activity: Activity): String? {
        return provider?.getPageName(activity)
    }
}
