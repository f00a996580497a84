package com.norviro.kokgg;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.norviro.kokgg";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1023559;
    public static final String VERSION_NAME = "1.2.3559";
}
