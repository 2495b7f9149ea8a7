/*
 * Holds a static mutable debug flag, false until code assigns it.
 */
package app.settings;

public final class FeatureFlags {

    public static boolean isDebugBuild;

    public static final FeatureFlags INSTANCE = new FeatureFlags();
}
