package ai.peldaria.heartmonitor;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "ai.peldaria.heartmonitor";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 200415;
    public static final String VERSION_NAME = "3.14.1";
}
