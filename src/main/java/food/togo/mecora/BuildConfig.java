package food.togo.mecora;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.9.38";
    public static final int VERSION_CODE = 49;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "samsung";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "mecora.me.samsung";
    public static final String STORE = "samsung";
    public static final boolean WEB_PAY = true;
    public static final boolean IAP_ENABLED = false;
}
