package ch.srf.android.newsapp;

/**
 * The app's build configuration. Srf reads these fields by name; a field missing here is read from
 * the library's ch.srf.android.BuildConfig.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.srf.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gms";
  public static final int VERSION_CODE = 425;
  public static final String VERSION_NAME = "6.5.1";
  public static final boolean CRASHLYTICS_ENABLED = true;
  public static final String UA_NOTIFICATION_STYLE_PICTURE = "ch.srf.android.newsapp.push.PictureStyle";
  public static final String UA_NOTIFICATION_STYLE_DEFAULT = "ch.srf.android.newsapp.push.DefaultStyle";
  public static final String ANALYTICS_CONTEXT = "ch.srf.android.newsapp.analytics.AnalyticsContext";
  public static final String DEEPLINK_ROUTER = "ch.srf.android.newsapp.route.RouterFactory";
  public static final String WEB_FACTORY = "ch.srf.android.newsapp.web.WebFactory";
  public static final String FLAGSHIP_ENV_ID = "newsapp";
  // The app's measurement site and TagCommander container: without them (the library's empty
  // virtual site and container 0) no comScore and no TagCommander tracker is created.
  public static final String PLAY_SDK_VIRTUAL_SITE = "newsapp";
  public static final int TAG_COMMANDER_CONTAINER_ID = 1;
}
