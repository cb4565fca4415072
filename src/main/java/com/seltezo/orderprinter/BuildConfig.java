package com.seltezo.orderprinter;

/** Compile-time app flags advertised by this APK. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.seltezo.orderprinter.cloudpilot";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.10.3";
    public static final int VERSION_CODE = 122;
    public static final boolean EASYORDERS_CLOUD_BUILD = true;
    public static final String EASYORDERS_SERVER_URL = "https://primary.kitchenhub.example";
    public static final String EASYORDERS_STANDBY_URL = "https://standby.kitchenhub.example";
    public static final String EASYORDERS_BUSINESS_SLUG = "";
}
