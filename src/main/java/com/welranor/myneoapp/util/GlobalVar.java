package com.welranor.myneoapp.util;

import com.welranor.myneoapp.BuildConfig;

import java.net.URI;

/**
 * Process-wide values handed to WebViewActivity (title and URL) and the backend URLs, built from
 * BuildConfig's GL or CN fields by server. The system property "myneo.backend" (for example
 * "http://127.0.0.1:8080"), when set, replaces scheme, host and port of every BuildConfig URL.
 */
public class GlobalVar {
    public static final String BACKEND_PROPERTY = "myneo.backend";

    public static String WEBVIEW_TITLE = "";
    public static String URL_NOW = "";

    public static void setURL_NOW(String url) {
        URL_NOW = url;
    }

    /**
     * Keys: GET_LIVE_URL, GET_PLACEMENT_TEST_URL, GET_MY_RECORD_URL (callers append the token and
     * username), BASE_URL_API and BASE_URL_CMS. Server "CN" or "China" picks the CN fields.
     */
    public static String getUrl(String key, String server) {
        boolean cn = "CN".equalsIgnoreCase(server) || "CHINA".equalsIgnoreCase(server);
        switch (key) {
            case "GET_LIVE_URL":
                return base(cn ? BuildConfig.BASE_URL_LIVE_CN : BuildConfig.BASE_URL_LIVE) + "login/token/";
            case "GET_PLACEMENT_TEST_URL":
                return base(cn ? BuildConfig.BASE_URL_PORTAL_CN : BuildConfig.BASE_URL_PORTAL) + "placement-test?token=";
            case "GET_MY_RECORD_URL":
                return base(cn ? BuildConfig.BASE_URL_PORTAL_CN : BuildConfig.BASE_URL_PORTAL) + "my-records/token/";
            case "BASE_URL_API":
                return base(cn ? BuildConfig.BASE_URL_API_CN : BuildConfig.BASE_URL_API);
            case "BASE_URL_CMS":
                return base(BuildConfig.BASE_URL_CMS);
            default:
                throw new IllegalArgumentException("Unknown URL key: " + key);
        }
    }

    public static String getEulaURL(String lang) {
        return base(BuildConfig.BASE_URL_PORTAL) + "eula?lang=" + lang;
    }

    public static String getPrivacyPolicyURL(String lang) {
        return base(BuildConfig.BASE_URL_PORTAL) + "privacy-policy?lang=" + lang;
    }

    public static String getWalkthroughVideoUrl(String lang) {
        return base(BuildConfig.BASE_URL_PORTAL) + "videos/walkthrough-" + lang + ".mp4";
    }

    /** The BuildConfig URL as it is, or with scheme, host and port taken from the setting. */
    private static String base(String url) {
        String backend = System.getProperty(BACKEND_PROPERTY, "");
        if (backend.isEmpty()) return url;
        return backend.replaceAll("/+$", "") + URI.create(url).getRawPath();
    }
}
