/*
 * Reflective checks of fragment state that work on any object exposing the framework, support or
 * AndroidX fragment methods, without compiling against any one of those libraries.
 * isFragmentVisible and isParentVisible first fetch the parent through getParentFragment, then
 * combine the single-method probes below. Each probe looks its method up by name on the runtime
 * class and falls back to false when the method is missing, throws, or returns null or a
 * non-Boolean (the unboxing cast fails inside the try).
 */
package com.talvetra.autotracker.android.sdk.util;

import android.util.Pair;

import java.lang.reflect.Method;

public class MATFragmentUtils {

    /**
     * Returns (visible, parent) so callers get the parent without a second reflective call. If the
     * lookup fails, including for a null fragment, parent stays null and the fragment is judged
     * alone. A missing isHidden counts as not hidden, so it never blocks visibility, while a
     * missing getUserVisibleHint or isResumed does.
     */
    public static Pair<Boolean, Object> isFragmentVisible(Object fragment) {
        Object parentFragment = null;
        try {
            Method method =fragment.getClass().getMethod("getParentFragment");
            parentFragment = method.invoke(fragment);
        } catch (Exception exception) {
            MATLog.printStackTrace(exception);
        }
        try {
            if (parentFragment == null) {
                if (!fragmentIsHidden(fragment) && fragmentGetUserVisibleHint(fragment) && fragmentIsResumed(fragment)) {
                    return new Pair<>(true,null);
                }
            } else {
                // With a parent, the fragment and its parent must each pass all three tests. For
                // example, a resumed child inside a hidden parent returns (false, parent).
                if (!fragmentIsHidden(fragment) && fragmentGetUserVisibleHint(fragment) && fragmentIsResumed(fragment)
                        && !fragmentIsHidden(parentFragment) && fragmentGetUserVisibleHint(parentFragment)
                &&fragmentIsResumed(parentFragment)){
                    return new Pair<>(true,parentFragment);
                }
            }
        } catch (Exception e) {
            MATLog.printStackTrace(e);
        }
        // Reached on any failed test and on exceptions; the parent, possibly null, is still handed
        // back.
        return new Pair<>(false,parentFragment);
    }

    /**
     * Looser than isFragmentVisible: the fragment's own hidden flag and hint are never read, only
     * resumed state plus the parent's isVisible.
     */
    public static boolean isParentVisible(Object fragment){
        Object parentFragment = null;
        try {
            Method method =fragment.getClass().getMethod("getParentFragment");
            parentFragment = method.invoke(fragment);
        } catch (Exception exception) {
            MATLog.printStackTrace(exception);
        }

        try {
            if (null == parentFragment){
                // With no parent, being resumed alone is enough.
                if (fragmentIsResumed(fragment)){
                    return true;
                }
            }else {
                // Both must be resumed before the parent's visibility is consulted.
                if (!fragmentIsResumed(fragment)||!fragmentIsResumed(parentFragment)){
                    return false;
                }
                if (fragmentIsVisible(parentFragment)){
                    return true;
                }
            }
        }catch (Exception e){
            MATLog.printStackTrace(e);
        }
        return false;
    }

    public static boolean fragmentGetUserVisibleHint(Object fragment) {
        try {
            Method m =
                    fragment.getClass().getMethod("getUserVisibleHint");
            return (Boolean) m.invoke(fragment);
        } catch (Exception ignore) {

        }
        return false;
    }

    public static boolean fragmentIsHidden(Object fragment) {
        try {
            Method m =
                    fragment.getClass().getMethod("isHidden");
            return (Boolean) m.invoke(fragment);
        } catch (Exception ignore) {

        }
        return false;
    }

    /**
     * Each fragment base class is loaded by name and stays null when that library is absent from
     * the app, so an object matches if it is an instance of whichever of the three are present. A
     * null object returns false at once.
     */
    public static boolean isFragment(Object object) {
        if (object == null) {
            return false;
        }
        Class classAppFragment = null;
        try {
            classAppFragment = Class.forName("android.app.Fragment");
        } catch (Exception ignore) {

        }
        Class classSupportFragment = null;
        try {
            classSupportFragment = Class.forName("android.support.v4.app.Fragment");
        } catch (Exception ignore) {

        }
        Class classAndroidXFragment = null;
        try {
            classAndroidXFragment = Class.forName("androidx.fragment.app.Fragment");
        } catch (Exception ignore) {

        }
        if ((classSupportFragment != null) || (classAndroidXFragment != null) || (classAppFragment != null)) {
            try {
                if (classSupportFragment != null && classSupportFragment.isInstance(object)) {
                    return true;
                }
                if (classAndroidXFragment != null && classAndroidXFragment.isInstance(object)) {
                    return true;
                }
                if (classAppFragment != null && classAppFragment.isInstance(object)) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    public static boolean fragmentIsResumed(Object fragment) {
        try {
            Method m =fragment.getClass().getMethod("isResumed");
            return (Boolean) m.invoke(fragment);
        } catch (Exception ignore) {

        }
        return false;
    }

    public static boolean fragmentIsVisible(Object fragment) {
        try {
            Method m =fragment.getClass().getMethod("isVisible");
            return (Boolean) m.invoke(fragment);
        } catch (Exception ignore) {

        }
        return false;
    }
}
