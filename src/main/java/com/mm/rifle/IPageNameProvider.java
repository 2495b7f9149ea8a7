package com.mm.rifle;

import android.app.Activity;

/**
 * Names the pages (activities) crash and APM records refer to.
 */
public abstract class IPageNameProvider {
    public abstract String getPageName(Activity activity);

    public abstract String getSecondaryPageName(Activity activity);
}
