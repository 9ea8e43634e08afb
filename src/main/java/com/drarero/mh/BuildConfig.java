package com.drarero.mh;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.drarero.mh";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "online";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.0.7";
    public static final String APP_VARIANT = "online";
    public static final String APP_UPDATE_MANIFEST_URL = "https://github.com/example-dev/Mobile-Harness/releases/latest/download/mobile-harness-update.json";
    public static final boolean IS_PLAY_BUILD = false;
    public static final boolean OFFLINE_RUNTIME_BUNDLES = false;
    public static final String PRIVACY_POLICY_URL = "https://github.com/example-dev/Mobile-Harness/blob/main/PRIVACY.md";
    public static final String RUNTIME_RELEASE_BASE_URL = "https://github.com/example-dev/Mobile-Harness/releases/download/runtime-2026.09.4";
    public static final String TEST_OPENROUTER_API_KEY = "";
}
