package com.drasavel.home;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.drasavel.home";
    public static final String BUILD_TYPE = "release";
    public static final String CHANNEL = "huawei";
    public static final String CHANNEL_NAME = "Huawei";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "prodHuawei";
    public static final String FLAVOR_TYPE = "prod";
    public static final String FLAVOR_channel = "huawei";
    public static final String FLAVOR_environment = "prod";
    public static final String PACKAGE_NAME = "com.drasavel.home";
    public static final int VERSION_CODE = 120009;
    public static final String VERSION_NAME = "1.2.8";
}
