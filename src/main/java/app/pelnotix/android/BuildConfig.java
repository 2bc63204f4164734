package app.pelnotix.android;

/**
 * 构建配置。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.pelnotix.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String SERVER_URL = "https://gateway.example";
    public static final String ACCOUNT_URL = "https://accounts.example";
}
