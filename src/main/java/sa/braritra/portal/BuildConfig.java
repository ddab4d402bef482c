package sa.braritra.portal;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "sa.braritra.portal.debug";

  public static final String BUILD_TYPE = "debug";

  /** The portal's API root; the system property jar.api.base points the app at another server. */
  public static final String API_BASE_URL = System.getProperty("jar.api.base", "https://portal-api.example/op/api/mobile/v1/");

  public static final int VERSION_CODE = 56;

  public static final String VERSION_NAME = "0.29.0";
}
