package com.obvavio.mmuid;

import com.obvavio.common.MLString;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    // Fields from default config.
    public static final String LIBRARY_PACKAGE_NAME = MLString.decode(new byte[] {});
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = MLString.decode(new byte[] {});
}
