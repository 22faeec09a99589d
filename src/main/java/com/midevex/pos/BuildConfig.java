package com.midevex.pos;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.midevex.pos";
    public static final String BUILD_TYPE = "demo";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2.0-native-live-demo";
    public static final String API_BASE_URL = System.getProperty("pos.api", "https://pos-backend.example/api/");
}
