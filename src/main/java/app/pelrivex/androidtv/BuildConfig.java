package app.pelrivex.androidtv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.pelrivex.androidtv";
  public static final String BUILD_TYPE = "debug";
  public static final String UPDATE_FEED_URL = "https://updates.example/update.json";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.3.6";
}
