package it.syneno.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alpinestars.techairapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "2.3.33";
  public static final String DB_NAME = "AlpinestarsDbProduction";
  public static final boolean IS_PRODUCTION = true;
  public static final String SERVER_URL = "https://functions.example";
}
