package com.landaren.sdk.payplatform.lasion;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.landaren.sdk.payplatform.lasion";
    public static final String BUILD_TYPE = "release";
    public static final String APP_VERSION = "2.55.0";
    public static final String FLAVOR = "hyg";
}
