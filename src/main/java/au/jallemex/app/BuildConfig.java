package au.jallemex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "au.zenin.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 132;
  public static final String VERSION_NAME = "3.15.188";
  public static final String TOKEN_SERVICE_URL = "https://admin.backend.example/webservice/twilio-access-token";
  public static final boolean playCustomRingback = false;
}
