package com.fenrotor.client;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.example.gametest1";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pub";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "2.176.53771";
    public static final boolean USE_AMAZON_PURCHASING = false;
}
