package com.zenmebex.liveness.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "com.zenmebex.liveness.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 3440;
    public static final String VERSION_NAME = "3.4.4";
    public static final String LIBRARY_PACKAGE_NAME = "com.zenmebex.liveness.sdk";
}
