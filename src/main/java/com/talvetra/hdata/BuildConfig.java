package com.talvetra.hdata;

import com.talvetra.encrypt.MDString;

/**
 * 配置信息
 *
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = MDString.decode(new byte[]{});
    public static final String BUILD_TYPE = MDString.decode(new byte[]{});
    public static final String SDK_VERSION = MDString.decode(new byte[]{});

    public final static int UPLOAD_URL_CODE = 0x1c;
}
