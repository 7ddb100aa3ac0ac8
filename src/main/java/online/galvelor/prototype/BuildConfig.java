package online.galvelor.prototype;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "online.galvelor.xoxo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "online";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.0.11";
  public static final String MEGA_ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
  public static final String MEGA_ADMOB_INTERSTITIAL_UNIT = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
  public static final String MEGA_ADMOB_REWARDED_UNIT = "YOUR_ADMOB_REWARDED_UNIT_ID";
  public static final String MEGA_API_ORIGIN = "https://game.example";
  public static final String MEGA_GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
  public static final boolean MEGA_ONLINE_TARGET = true;
  public static final String MEGA_STORE_DISTRIBUTION = "direct-apk";
}
