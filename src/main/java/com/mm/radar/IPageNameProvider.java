/*
 * Lets the host app supply the page name reported for a given Activity.
 */
package com.mm.radar;

import android.app.Activity;

public interface IPageNameProvider {
    String getPageName(Activity activity);
}
