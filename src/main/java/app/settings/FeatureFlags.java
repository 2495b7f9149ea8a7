package app.settings;

public final class FeatureFlags {

    /**
     * Mutable static shared by all callers; false until something sets it.
     */
    public static boolean enabled;

    public static final FeatureFlags INSTANCE = new FeatureFlags();
}
