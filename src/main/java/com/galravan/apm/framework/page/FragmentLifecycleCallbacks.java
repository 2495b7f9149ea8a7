package com.galravan.apm.framework.page;

import android.os.Bundle;

/**
 * Fragment lifecycle hooks; the activity and fragment are passed untyped so that platform and
 * library fragments fit alike.
 */
public class FragmentLifecycleCallbacks {

    public void onFragmentCreated(Object activity, Object fragment, Bundle savedInstanceState) {
    }
}
