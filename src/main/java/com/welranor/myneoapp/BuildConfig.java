package com.welranor.myneoapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.welranor.myneoapp";
    public static final String BUILD_TYPE = "prod";
    public static final String VERSION_NAME = "1.7.1.2021.10.06";
    public static final int VERSION_CODE = 213185;
    // Fields from the variant
    public static final String BASE_URL_API = "https://portal.example/api/v1/";
    public static final String BASE_URL_LIVE = "https://live.portal.example/";
    public static final String BASE_URL_CMS = "https://cms.example/index.php/api/";
    public static final String BASE_URL_NCW = "https://courseware.example/";
    public static final String BASE_URL_API_CN = "https://portal-cn.example/api/v1/";
    public static final String BASE_URL_PORTAL_CN = "https://portal-cn.example/";
    public static final String BASE_URL_LIVE_CN = "https://live.portal-cn.example/";
    public static final String BASE_URL_PORTAL = "https://portal.example/";
}
