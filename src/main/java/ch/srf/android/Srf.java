package ch.srf.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.analytics.tracker.FirebaseTracker;
import ch.srf.android.analytics.tracker.SRGTracker;
import ch.srf.android.analytics.tracker.Tracker;
import ch.srf.android.component.asset.CustomFont;
import ch.srf.android.component.web.WebFactory;
import ch.srf.android.core.event.adapter.NetworkStateReceiverAdapter;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.ExceptionHandler;
import ch.srf.android.core.preference.Store;
import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.Environment;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.Host;
import ch.srf.android.core.util.ReflectionClass;
import ch.srf.android.core.util.XmlAttribute;
import ch.srf.android.deeplink.router.Router;
import ch.srf.android.deeplink.router.RouterFactory;
import ch.srf.android.eco.SrfApp;
import ch.srf.android.urbanairship.PushNotificationListener;
import ch.srf.android.urbanairship.notification.AbstractStyle;
import ch.srg.analytics.AnalyticsConfig;
import ch.srg.analytics.SRGAnalytics;
import ch.srg.analytics.comscore.ComScoreStreaming;
import ch.srg.analytics.tagcommander.TagCommanderConfig;
import ch.srg.dataProvider.integrationlayer.SRGConfig;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Library entry point.
 *
 *
 *
 * \code
 *
 *     Srf.setup(this)
 *        .withBuildConfig(BuildConfig.class)
 *        .withR(R.class)
 *        .withSrfFonts().withDefaultFont("SRGSSRTypeText-Regular")
 *        .withCustomFont("my font", R.raw.my_font)
 *        .build();
 *
 * \endcode
 */
public class Srf {
    /**
     * These names must match the buildConfigField names in the Gradle files exactly. They are
     * resolved by reflection, so a mismatch only yields the default value.
     */
    private static final String BUILD_CONFIG_FIELD_CRASHLYTICS_ENABLED = "CRASHLYTICS_ENABLED";
    private static final String BUILD_CONFIG_FIELD_LOG_LEVEL = "LOG_LEVEL";
    private static final String BUILD_CONFIG_FIELD_APPLICATION_ID = "APPLICATION_ID";
    private static final String BUILD_CONFIG_FIELD_VERSION_CODE = "VERSION_CODE";
    private static final String BUILD_CONFIG_FIELD_VERSION_NAME = "VERSION_NAME";
    private static final String BUILD_CONFIG_FIELD_EXCEPTION_HANDLER = "EXCEPTION_HANDLER";
    private static final String BUILD_CONFIG_FIELD_APP_NAME = "APP_NAME";
    private static final String BUILD_CONFIG_FIELD_ENVIRONMENT = "ENVIRONMENT";
    private static final String BUILD_CONFIG_FIELD_PIP_ENABLED = "PIP_ENABLED";
    private static final String BUILD_CONFIG_FIELD_WEB_VIEW_NESTED_SCROLLING_ENABLED = "WEB_VIEW_NESTED_SCROLLING_ENABLED";

    private static final String BUILD_CONFIG_FIELD_DEEPLINK_SCHEMA = "DEEPLINK_SCHEMA";
    private static final String BUILD_CONFIG_FIELD_DEEPLINK_ROUTER = "DEEPLINK_ROUTER";
    private static final String BUILD_CONFIG_FIELD_UA_PUSH_HANDLER = "UA_PUSH_HANDLER";
    private static final String BUILD_CONFIG_FIELD_UA_IN_PRODUCTION = "UA_IN_PRODUCTION";
    private static final String BUILD_CONFIG_FIELD_WEB_FACTORY = "WEB_FACTORY";
    private static final String BUILD_CONFIG_FIELD_SRF_CONFIGURATION = "SRF_CONFIGURATION";
    private static final String BUILD_CONFIG_FIELD_PREFERENCE_STORE = "PREFERENCE_STORE";

    private static final String BUILD_CONFIG_FIELD_UA_NOTIFICATION_STYLE_DEFAULT = "UA_NOTIFICATION_STYLE_DEFAULT";
    private static final String BUILD_CONFIG_FIELD_UA_NOTIFICATION_STYLE_PICTURE = "UA_NOTIFICATION_STYLE_PICTURE";
    private static final String BUILD_CONFIG_FIELD_UA_NOTIFICATION_STYLE_TEXT = "UA_NOTIFICATION_STYLE_TEXT";

    private static final String BUILD_CONFIG_FIELD_PLAYER_LEGACY_BEHAVIOR_ENABLED = "PLAYER_LEGACY_BEHAVIOR_ENABLED";

    private static final String BUILD_CONFIG_FIELD_ANALYTICS_CONTEXT = "ANALYTICS_CONTEXT";
    private static final String BUILD_CONFIG_FIELD_ANALYTICS_CAMPAIGN = "ANALYTICS_CAMPAIGN";
    private static final String BUILD_CONFIG_FIELD_PLAY_SDK_BUSINESS_UNIT = "PLAY_SDK_BUSINESS_UNIT";
    private static final String BUILD_CONFIG_FIELD_PLAY_SDK_USER_ID = "PLAY_SDK_USER_ID";
    private static final String BUILD_CONFIG_FIELD_PLAY_SDK_VIRTUAL_SITE = "PLAY_SDK_VIRTUAL_SITE";

    private static final String BUILD_CONFIG_FIELD_HOST_CMS_PROD = "HOST_CMS_PROD";
    private static final String BUILD_CONFIG_FIELD_HOST_CMS_STAGE = "HOST_CMS_STAGE";
    private static final String BUILD_CONFIG_FIELD_HOST_CMS_TEST = "HOST_CMS_TEST";

    private static final String BUILD_CONFIG_FIELD_ANALYTICS_COMSCORE_ENABLED = "ANALYTICS_COMSCORE_ENABLED";
    private static final String BUILD_CONFIG_FIELD_ANALYTICS_TAGCOMMANDER_ENABLED = "ANALYTICS_TAGCOMMANDER_ENABLED";
    private static final String BUILD_CONFIG_FIELD_TAG_COMMANDER_CONTAINER_ID = "TAG_COMMANDER_CONTAINER_ID";
    private static final String BUILD_CONFIG_FIELD_TAG_COMMANDER_SITE_ID = "TAG_COMMANDER_SITE_ID";

    /**
     * Until build() runs, values are read from this library's own BuildConfig.
     */
    public static BuildConfig BuildConfig = new BuildConfig(ch.srf.android.BuildConfig.class);

    /**
     * Declaration of Configuration
     */
    public static Configuration Configuration;

    /**
     * Provides access to all resources
     */
    public static Class<?> R_2 = R.class;

    /**
     * Create a special instance of {@link LibraryConfigurationBuilder} that will be used by all other SRF libs to get its configuration.
     *
     * @param context The SRF lib is using this context, since they don't have a chance to get a valid context from the outside.
     * @return The created {@link LibraryConfigurationBuilder} instance.
     */
    public static LibraryConfigurationBuilder setup(Application context) {
        return new LibraryConfigurationBuilder().in(context);
    }

    /**
     * This class enables you to configure default configuration, like fonts, R and BuildConfig objects.
     */
    public static class LibraryConfigurationBuilder {
        private final Map<String, CustomFont> customFonts = new HashMap<>();
        private Application context;
        private String defaultFont;
        private Class<?> rClass;
        private Class<?> BuildConfig;

        private LibraryConfigurationBuilder() {
        }

        public LibraryConfigurationBuilder in(Application context) {
            this.context = context;
            return this;
        }

        public LibraryConfigurationBuilder withDefaultFont(String name) {
            defaultFont = name;
            return this;
        }

        public LibraryConfigurationBuilder withSrfFonts() {
            withCustomFont("SRGSSRTypeText-Light", R.raw.srgssrtypetext_a_lt);
            withCustomFont("SRGSSRTypeText-Regular", R.raw.srgssrtypetext_a_rg);
            withCustomFont("SRGSSRTypeText-Medium", R.raw.srgssrtypetext_a_md);
            withCustomFont("SRGSSRTypeText-Bold", R.raw.srgssrtypetext_a_bd);
            withCustomFont("SRGSSRTypeText-Heavy", R.raw.srgssrtypetext_a_he);

            withCustomFont("SRGSSRTypeSerifText-Light", R.raw.srgssrtypeseriftext_a_lt);
            withCustomFont("SRGSSRTypeSerifText-Medium", R.raw.srgssrtypeseriftext_a_md);
            withCustomFont("SRGSSRTypeSerifText-Regular", R.raw.srgssrtypeseriftext_a_rg);

            withCustomFont("ATeam", R.raw.a_team);

            // Variable font, one file with several weight variants
            withCustomFont("SRGSSRTypeText-Light-V", R.raw.srgssrtypevf_text_a_wght, CustomFont.Variant.WEIGHT_300);
            // All five variable-font names share one raw file and differ only in weight variant.
            withCustomFont("SRGSSRTypeText-Regular-V", R.raw.srgssrtypevf_text_a_wght, CustomFont.Variant.WEIGHT_400);
            withCustomFont("SRGSSRTypeText-Medium-V", R.raw.srgssrtypevf_text_a_wght, CustomFont.Variant.WEIGHT_500);
            withCustomFont("SRGSSRTypeText-Bold-V", R.raw.srgssrtypevf_text_a_wght, CustomFont.Variant.WEIGHT_700);
            withCustomFont("SRGSSRTypeText-Heavy-V", R.raw.srgssrtypevf_text_a_wght, CustomFont.Variant.WEIGHT_900);

            return this;
        }

        public LibraryConfigurationBuilder withBuildConfig(Class<?> BuildConfig) {
            this.BuildConfig = BuildConfig;
            return this;
        }

        public LibraryConfigurationBuilder withR(Class<?> rClass) {
            this.rClass = rClass;
            return this;
        }

        public LibraryConfigurationBuilder withCustomFont(String name, @RawRes int rawFontFileId) {
            // Fonts are keyed by name, so a later call with the same name replaces the earlier
            // font, including the SRF fonts.
            customFonts.put(name, new CustomFont(name, rawFontFileId));
            return this;
        }

        public LibraryConfigurationBuilder withCustomFont(String name, @RawRes int rawFontFileId, @Nullable CustomFont.Variant variant) {
            CustomFont font = new CustomFont(name, rawFontFileId);
            font.setVariant(variant);
            customFonts.put(name, font);
            return this;
        }

        public void build() {

            // This always replaces Srf.R_2, and sets it to null when withR was not called.
            Srf.R_2 = rClass;

            // Any field the application's BuildConfig lacks is read from this library's own
            // BuildConfig. If withBuildConfig was not called, the wrapped class is null, so
            // getField throws inside the getters' try blocks and every value comes from the
            // library's own config.
            Srf.BuildConfig = new BuildConfig(BuildConfig, new BuildConfig(ch.srf.android.BuildConfig.class));
            // The SRF_CONFIGURATION field names the Configuration subclass to instantiate. That
            // class must have a public constructor taking (Application, Srf.BuildConfig). An empty
            // or missing value gives a null class, and getConstructor then throws inside the
            // lambda.
            Class configurationClazz = Srf.BuildConfig.getFieldAsClass(BUILD_CONFIG_FIELD_SRF_CONFIGURATION, getClass().getClassLoader());

            Functions.checkedException(() -> {
                Configuration configuration = (Configuration) configurationClazz
                        .getConstructor(Application.class, ch.srf.android.Srf.BuildConfig.class)
                        .newInstance(context, Srf.BuildConfig);
                LogHelper.setLogLevel(configuration.getLogLevel());
                configuration.setCustomFonts(customFonts);
                configuration.setDefaultFont(defaultFont);
                // Publishing happens last, so Srf.Configuration stays null until the log level,
                // fonts and default font are all set. Code that reads the static field, such as
                // ExceptionHandlerDelegate and SRGConfigOverride, needs build() to have completed.
                Srf.Configuration = configuration;
            });
        }
    }

    /**
     * Container for Assets related information and functions.
     */
    public static class Assets {
        private final Map<String, CustomFont> customFonts = new HashMap<>();
        private String defaultFont;

        public View applyCustomFont(Context context, View view, AttributeSet attrs) {
            if (attrs == null) {
                LogHelper.log(this, LogHelper.WARN, "no attribute set supplied");
                return view;
            }
            // The view's android:fontFamily attribute selects the custom font. When it is absent,
            // the default font applies.
            return applyCustomFont(context, view, (String) XmlAttribute.ANDROID_FONT_FAMILY.in(context).from(attrs).get());
        }

        /**
         * Returns the custom font instance to a given font name.
         *
         * @param fontName font name
         * @return the custom font instance or <code>null</code> when definition with that name could not be found.
         */
        public CustomFont getCustomFont(String fontName) {
            return customFonts.get(fontName);
        }

        public View applyCustomFont(Context context, View view, String fontName) {
            if (!(view instanceof TextView)) {
                return view;
            }
            TextView v = (TextView) view;
            // A view without a font name gets the default font. Without a default font it is
            // returned unchanged.
            if (fontName == null) {
                fontName = defaultFont;
            }

            if (fontName != null) {
                CustomFont font = customFonts.get(fontName);
                if (font != null) {
                    Typeface typeface = font.getTypeface(context);
                    if (typeface != null) {
                        v.setTypeface(typeface);
                        // The subpixel text flag is added to the existing paint flags, which are
                        // otherwise kept.
                        v.setPaintFlags(v.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
                        LogHelper.log(this, LogHelper.VERBOSE, "apply custom font: {0}", font);
                    } else {
                        LogHelper.log(this, LogHelper.WARN, "got no typeface for custom font: {0}", font);
                    }
                } else {
                    LogHelper.log(this, LogHelper.INFO, "custom font not found: {0}", fontName);
                }
            }
            return v;
        }

        /**
         * returns the length of a string in a given font
         *
         * @param $sentence: the string to measure
         * @param $act:      the activity to create the ui elements
         * @param $tx:       textview in the activity, displaying the string
         * @return the string length in pixel
         */
        public int measureTextWidth(String $sentence, Activity $act, TextView $tx, String fontFaceName) {

            // TODO also other font characteristics are important for pixel measuring, e.g. letter spacing

            // create a paint instance with same settings as in $tx
            Paint p = new Paint();
            // The text view's paint settings are copied so the measurement matches its rendering.
            // Letter spacing and other settings are not copied.
            p.setAntiAlias($tx.getPaint().isAntiAlias());
            p.setStrokeWidth($tx.getPaint().getStrokeWidth());
            p.setStrokeCap($tx.getPaint().getStrokeCap());
            p.setTextSize($tx.getPaint().getTextSize());
            p.setTypeface($tx.getPaint().getTypeface());

            // try to set the font face name
            if (fontFaceName != null) {
                CustomFont font = customFonts.get(fontFaceName);
                if (font != null) {
                    // A known font replaces the text view's typeface. An unknown name keeps the
                    // copied typeface.
                    Typeface typeface = font.getTypeface($act);
                    p.setTypeface(typeface);
                }
            }

            // calculate text width in pixels
            return (int) p.measureText($sentence, 0, $sentence.length());
        }
    }

    /**
     * Container for the overall configuration. In this class, the java references in kept and initial methods of the libraries in the eco sytem
     * are called.
     */
    public static class Configuration {
        private final Application application;
        private final PushNotificationListener pushNotificationListener;
        private final Class<? extends AbstractStyle> notificationStyleClassDefault;
        private final Class<? extends AbstractStyle> notificationStyleClassPicture;
        private final Class<? extends AbstractStyle> notificationStyleClassText;
        private final Assets assets;
        private final BuildConfig buildConfigInstance;
        private final ExceptionHandler exceptionHandler;
        private final WebFactory webFactory;
        private final Store preferenceStore;
        private final Host cmsHost;

        private Router deeplinkRouter;
        private AnalyticsContext analyticsContext;

        private SRGConfig srgConfig;
        private final SRGLetterboxControllerRepository srgLetterboxControllerRepository = new SRGLetterboxControllerRepositoryOverride();

        private boolean playerLegacyBehaviorEnabled;

        private FirebaseAnalytics firebaseAnalytics;

        /**
         * This runs before build() assigns Srf.Configuration. Nothing here may call
         * getSrgConfig(), since getConfigForBu reads the static Configuration.
         */
        public Configuration(Application application, BuildConfig buildConfig) {
            this.application = application;
            this.buildConfigInstance = buildConfig;
            assets = new Assets();

            exceptionHandler = (ExceptionHandler) buildConfigInstance.getFieldAsObject(BUILD_CONFIG_FIELD_EXCEPTION_HANDLER, getClass().getClassLoader());

            notificationStyleClassDefault = buildConfigInstance.getFieldAsClass(BUILD_CONFIG_FIELD_UA_NOTIFICATION_STYLE_DEFAULT, getClass().getClassLoader());
            notificationStyleClassPicture = buildConfigInstance.getFieldAsClass(BUILD_CONFIG_FIELD_UA_NOTIFICATION_STYLE_PICTURE, getClass().getClassLoader());
            notificationStyleClassText = buildConfigInstance.getFieldAsClass(BUILD_CONFIG_FIELD_UA_NOTIFICATION_STYLE_TEXT, getClass().getClassLoader());

            pushNotificationListener = (PushNotificationListener) buildConfigInstance.getFieldAsObject(BUILD_CONFIG_FIELD_UA_PUSH_HANDLER, getClass().getClassLoader());
            webFactory = (WebFactory) buildConfigInstance.getFieldAsObject(BUILD_CONFIG_FIELD_WEB_FACTORY, getClass().getClassLoader());
            // The preference store class is instantiated with the application passed as
            // constructor argument, so it needs a matching constructor.
            preferenceStore = (Store) buildConfigInstance.getFieldAsObject(BUILD_CONFIG_FIELD_PREFERENCE_STORE, getClass().getClassLoader(), getApplication());

            playerLegacyBehaviorEnabled = buildConfigInstance.getFieldAsBoolean(BUILD_CONFIG_FIELD_PLAYER_LEGACY_BEHAVIOR_ENABLED);

            cmsHost = new Host(buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_HOST_CMS_PROD),
                    buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_HOST_CMS_STAGE),
                    buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_HOST_CMS_TEST));
        }

        /**
         * Called when the application starts, after configuration (Srf.Configuration) has been created by Application class. This method creates the Router
         * instance and the srg analytics eco system to setup all analytics.
         */
        public void onApplicationCreated() {

            // The delegate captures the current default handler in its constructor, so it must be
            // created before this call replaces that handler. Otherwise forwarding would have
            // nothing to chain to.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerDelegate());

            {
                // build deeplink route by application
                Object obj = buildConfigInstance.getFieldAsObject(BUILD_CONFIG_FIELD_DEEPLINK_ROUTER, getClass().getClassLoader());
                // DEEPLINK_ROUTER may name either a RouterFactory, which is asked to build the
                // router, or a Router itself. Any other type fails the cast. A missing field
                // leaves the router null.
                deeplinkRouter = obj instanceof RouterFactory
                        ? ((RouterFactory) obj).create(getApplication(), getDeepLinkSchema())
                        : (Router) obj;
            }

            // Each configured font's cached file is deleted on every application start.
            for (CustomFont customFont : assets.customFonts.values()) {
                customFont.deleteCacheFontFile(application);
            }

            // The Crashlytics flag also switches on Firebase analytics, logging of the app-open
            // event and, further down, the Firebase tracker.
            if (getCrashlyticsEnabled()) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(getApplication());
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, getAppName());
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
                LogHelper.setCrashlyticsEnabled(true);
            }


            // The letterbox player is set up only when a business unit is configured, since
            // getSrgConfig() returns null otherwise.
            if (getSrgConfig() != null) {
                initializeSrgLetterboxDependencies();
            }

            // This must run after the router is built, because a configured analytics context is
            // registered as a route listener on it.
            analyticsContext = createAnalyticsContext(deeplinkRouter);

            // Web contents debugging is on for every environment except exactly "Prod". This
            // string comparison must match Environment's toString.
            boolean forceDebuggingEnabled = !"Prod".equals(getEnvironment());
            Compat.setWebContentsDebuggingEnabled(forceDebuggingEnabled);

            // The network state receiver is registered only on API 24 (N) and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NetworkStateReceiverAdapter.register(getApplication());
            }
        }

        public FirebaseAnalytics getFirebaseAnalytics() {
            return firebaseAnalytics;
        }

        public Assets getAssets() {
            return assets;
        }

        /**
         * The application instance in which App Context singleton was created.
         *
         * @return The application instance that relates to the context singleton.
         */
        public Application getApplication() {
            return application;
        }

        public String getAppName() {
            String appName = "";
            ApplicationInfo applicationInfo = getApplication().getApplicationInfo();
            // labelRes is 0 when the label is not a string resource.
            int stringId = applicationInfo.labelRes;
            if (applicationInfo.nonLocalizedLabel != null) {
                appName = applicationInfo.nonLocalizedLabel.toString();
            }
            if (stringId != 0) {
                // The resource label wins over the non-localized label. If getString fails, the
                // previously found name, or "", is kept.
                appName = Functions.uncheckedException(() -> getApplication().getString(stringId), null, LogHelper.ERROR, null, appName);
            }
            return appName;
        }

        public Host getCmsHost() {
            return cmsHost;
        }

        public boolean getCrashlyticsEnabled() {
            return buildConfigInstance.getFieldAsBoolean(BUILD_CONFIG_FIELD_CRASHLYTICS_ENABLED);
        }

        public boolean isPlayerLegacyBehaviorEnabled() {
            return playerLegacyBehaviorEnabled;
        }

        public void setPlayerLegacyBehaviorEnabled(boolean playerLegacyBehaviorEnabled) {
            this.playerLegacyBehaviorEnabled = playerLegacyBehaviorEnabled;
        }

        public String getVersionName() {
            return buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_VERSION_NAME);
        }

        public int getVersionCode() {
            return buildConfigInstance.getFieldAsInt(BUILD_CONFIG_FIELD_VERSION_CODE);
        }

        public Pair<String, String> getDeepLinkSchema() {
            String schema = buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_DEEPLINK_SCHEMA);
            // The second value appends the version code. For example, schema "srf" with version
            // code 123 gives ("srf", "srf123"); without a version code field it gives "srf-1".
            return new Pair<>(schema, schema + getVersionCode());
        }

        public String getApplicationId() {
            return buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_APPLICATION_ID);
        }

        public int getLogLevel() {
            return buildConfigInstance.getFieldAsInt(BUILD_CONFIG_FIELD_LOG_LEVEL);
        }

        public String getPlaySdkBusinessUnit() {
            return buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_PLAY_SDK_BUSINESS_UNIT);
        }

        public String getPlaySdkUserId() {
            return buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_PLAY_SDK_USER_ID);
        }

        public String getPlaySdkVirtualSite() {
            return buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_PLAY_SDK_VIRTUAL_SITE);
        }

        public int getTagCommanderContainerId() {
            return buildConfigInstance.getFieldAsInt(BUILD_CONFIG_FIELD_TAG_COMMANDER_CONTAINER_ID);
        }

        public int getTagCommanderSiteId() {
            return buildConfigInstance.getFieldAsInt(BUILD_CONFIG_FIELD_TAG_COMMANDER_SITE_ID);
        }

        public boolean getUrbanAirshipIsProduction() {
            return buildConfigInstance.getFieldAsBoolean(BUILD_CONFIG_FIELD_UA_IN_PRODUCTION);
        }

        public String getDefaultEnvironment() {
            return buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_ENVIRONMENT);
        }

        public boolean getPipEnabled() {
            return buildConfigInstance.getFieldAsBoolean(BUILD_CONFIG_FIELD_PIP_ENABLED);
        }

        public boolean getWebViewNestedScrollingEnabled() {
            return buildConfigInstance.getFieldAsBoolean(BUILD_CONFIG_FIELD_WEB_VIEW_NESTED_SCROLLING_ENABLED);
        }

        public String getEnvironment() {
            return Environment.get().toString();
        }

        public void setEnvironment(String environment) {
            // Names other than Test, Stage and Prod are mapped to "Other" before valueOf, so
            // unknown names do not make valueOf throw. A null argument throws at the switch.
            switch (environment) {
                case "Test":
                case "Stage":
                case "Prod":
                    break;
                default: {
                    environment = "Other";
                    break;
                }
            }

            Environment oldEnvironment = Environment.get();
            Environment selectedEnvironment = Environment.valueOf(environment);

            // Web contents debugging follows the stored environment: it is on for every
            // environment that is not production.
            Compat.setWebContentsDebuggingEnabled(!Environment.store(selectedEnvironment).isProduction());

            // The SRG config is dropped and the letterbox rebuilt only when the environment really
            // changed. The next getSrgConfig() then picks the IL host of the new environment.
            if (!Environment.get().equals(oldEnvironment)) {
                srgConfig = null;
                initializeSrgLetterboxDependencies();
            }
        }

        /**
         * Returns the exception handler that is configured as BuildConfig field.
         *
         * @return exception handler that is configured as BuildConfig field.
         */
        public ExceptionHandler getExceptionHandler() {
            return exceptionHandler;
        }

        public Router getDeeplinkRouter() {
            return deeplinkRouter;
        }

        public PushNotificationListener getPushNotificationListener() {
            return pushNotificationListener;
        }

        public Class<? extends AbstractStyle> getNotificationStyleClassDefault() {
            return notificationStyleClassDefault;
        }

        public Class<? extends AbstractStyle> getNotificationStyleClassPicture() {
            return notificationStyleClassPicture;
        }

        public Class<? extends AbstractStyle> getNotificationStyleClassText() {
            return notificationStyleClassText;
        }

        public Store getPreferenceStore() {
            return preferenceStore;
        }

        public WebFactory getWebFactory() {
            return webFactory;
        }

        /**
         * Return the analytics context that is configured as BuildConfig field.
         *
         * @return analytics context that is configured as BuildConfig field.
         */
        public AnalyticsContext getAnalyticsContext() {
            return analyticsContext;
        }

        public SRGConfig getSrgConfig() {
            // The config is created lazily and cached until setEnvironment clears it. It stays
            // null while no business unit is configured.
            if (srgConfig == null) {
                String businessUnit = getPlaySdkBusinessUnit();
                if (businessUnit != null) {
                    getPlaySdkVirtualSite();
                    // The IL host is fixed from the environment at creation time. A later
                    // environment change takes effect only through setEnvironment resetting the
                    // cache.
                    srgConfig = new SRGConfigOverride(businessUnit).getConfigForBu(businessUnit);
                }
            }
            return srgConfig;
        }

        /**
         * Initialize SRGLetterbox with SRG config and define custom implementation for SRGLetterboxControllerRepository to disallow ComScoreStreaming
         * reinitialization
         */
        private void initializeSrgLetterboxDependencies() {

            SRGLetterboxDependencies srgLetterboxDependencies = SRGLetterboxDependencies.initialize(getApplication(), getSrgConfig());
            srgLetterboxDependencies.setSrgLetterboxControllerRepository(this.srgLetterboxControllerRepository);
            srgLetterboxDependencies.getLetterboxComponent().getLetterboxUserInteractionManager().setHideNotificationWhenFirstUIAdded(false);
        }

        void setCustomFonts(Map<String, CustomFont> customFonts) {
            // Entries are copied into the assets' own map, so later changes to the builder's map
            // do not reach it.
            assets.customFonts.putAll(customFonts);
        }

        void setDefaultFont(String defaultFont) {
            assets.defaultFont = defaultFont;
        }

        /**
         * Creates the analytics context by given configuration and add there the trackers.
         * <p>
         * It uses the additional build config values from the build config file. Here the following BuildConfig field members will be read: <ul>
         * <li>{@link #BUILD_CONFIG_FIELD_ANALYTICS_CONTEXT} - String: Class name of the analytics context</li> <li>{@link
         * #BUILD_CONFIG_FIELD_ANALYTICS_COMSCORE_ENABLED} - bool: If comscore tracking should be enabled</li> <li>{@link #BUILD_CONFIG_FIELD_ANALYTICS_TAGCOMMANDER_ENABLED} - bool: If TagCommander
         * tracking should be enabled</li> <li>{@link #BUILD_CONFIG_FIELD_ANALYTICS_CAMPAIGN} - String: Optional campaign descriptor</li> </ul>
         */
        private  AnalyticsContext createAnalyticsContext(Router deeplinkRouter) {
            AnalyticsContext analyticsContext = (AnalyticsContext) buildConfigInstance.getFieldAsObject(BUILD_CONFIG_FIELD_ANALYTICS_CONTEXT, getClass().getClassLoader());
            if (analyticsContext != null) {
                analyticsContext.setContext(application);
                analyticsContext.setCampaign(buildConfigInstance.getFieldAsString(BUILD_CONFIG_FIELD_ANALYTICS_CAMPAIGN));

                // Development mode is assumed only when an SrfApp is current and not in
                // production. Without one, tracking runs as production.
                boolean underDevelopment = false;
                SrfApp srfApp = SrfApp.getCurrent();
                if (srfApp != null) {
                    underDevelopment = !srfApp.isProduction();
                }

                // Create and add Comscore Tracker
                AnalyticsConfig analyticsConfig = new AnalyticsConfig(getPlaySdkBusinessUnit(), getPlaySdkVirtualSite());
                Tracker comscoreTracker = createComscoreTracker(application, analyticsConfig, underDevelopment);
                if (comscoreTracker != null) {
                    analyticsContext.setTracker("comscore", comscoreTracker);
                    LogHelper.log(this, LogHelper.INFO, "added comscore tracker: {0}", comscoreTracker);
                }
                // Create and add TagCommander Tracker
                Tracker tagCommanderTracker = createTagCommanderTracker(application, analyticsConfig, underDevelopment);
                if (tagCommanderTracker != null) {
                    analyticsContext.setTracker("tagCommander", tagCommanderTracker);
                    LogHelper.log(this, LogHelper.INFO, "added tag commander tracker: {0}", tagCommanderTracker);
                }
                // Create and add firebase Tracker
                if (getCrashlyticsEnabled()) {
                    analyticsContext.setTracker("firebase", new FirebaseTracker());
                }

                // When DEEPLINK_ROUTER is configured as well, the analytics context listens to its
                // routes.
                if (deeplinkRouter != null) {
                    deeplinkRouter.addOnRouteListener(analyticsContext);
                }
            }
            return analyticsContext;
        }

        /**
         * Creates the Comscore tracker if Comscore has been enabled through the Comscore BuildConfig field key {@link #BUILD_CONFIG_FIELD_ANALYTICS_COMSCORE_ENABLED}.
         */
        private  Tracker createComscoreTracker(Application application, AnalyticsConfig analyticsConfig, boolean underDevelopment) {
            boolean comscoreEnabled = buildConfigInstance.getFieldAsBoolean(BUILD_CONFIG_FIELD_ANALYTICS_COMSCORE_ENABLED);
            if (!comscoreEnabled) {
                return null;
            }
            // When no virtual site is configured, no Comscore tracker is created, even though the
            // flag is on.
            if (analyticsConfig.getVirtualSite() == null) {
                // Comscore requires virtual site
                return null;
            }
            // Start SRGAnalytics instances
            SRGAnalytics srgAnalytics1 = new SRGAnalytics(application, analyticsConfig, true, null, this::getPlaySdkUserId, underDevelopment);
            SRGAnalytics srgAnalytics2 = new SRGAnalytics(application, analyticsConfig, true, null, this::getPlaySdkUserId, underDevelopment);

            // Start tracker
            return new SRGTracker(srgAnalytics1, srgAnalytics2).start(application);
        }

        /**
         * Creates the TagCommander tracker if TagCommander has been enabled through the TagCommander BuildConfig field key {@link #BUILD_CONFIG_FIELD_ANALYTICS_TAGCOMMANDER_ENABLED}.
         */
        private Tracker createTagCommanderTracker(Application application, AnalyticsConfig analyticsConfig, boolean underDevelopment) {
            boolean tagCommanderEnabled = buildConfigInstance.getFieldAsBoolean(BUILD_CONFIG_FIELD_ANALYTICS_TAGCOMMANDER_ENABLED);
            if (!tagCommanderEnabled) {
                return null;
            }
            int siteId = getTagCommanderSiteId();
            int containerId = getTagCommanderContainerId();
            // A zero site or container ID, or a missing virtual site, yields no TagCommander
            // tracker.
            if (siteId == 0 || containerId == 0 || analyticsConfig.getVirtualSite() == null) {
                // TagCommander requires a site and container ID and Play SDK a virtual site
                return null;
            }
            TagCommanderConfig tagCommanderConfig = new TagCommanderConfig(siteId, containerId);

            // Start SRGAnalytics instances
            SRGAnalytics srgAnalytics1 = new SRGAnalytics(application, analyticsConfig, false, tagCommanderConfig, this::getPlaySdkUserId, underDevelopment);
            SRGAnalytics srgAnalytics2 = new SRGAnalytics(application, analyticsConfig, false, tagCommanderConfig, this::getPlaySdkUserId, underDevelopment);
            // Start tracker
            return new SRGTracker(srgAnalytics1, srgAnalytics2)
                    .start(application);
        }
    }

    /**
     * this class represents the default uncaught exception handler of the library. It logs the exception, passes it to the configured
     * exception handler and, unless that handler consumed it, forwards it to the previously installed default exception handler.
     */
    static class ExceptionHandlerDelegate implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler systemExceptionHandler;

        public ExceptionHandlerDelegate() {
            systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
            if (LogHelper.isEnabled(LogHelper.ERROR)) {
                LogHelper.log(this, LogHelper.ERROR, "uncaught exception", e);
            }
            ExceptionHandler handler = Configuration.getExceptionHandler();
            if (handler != null) {
                // The handler returns true to consume the exception. Otherwise it goes on to the
                // previous default handler.
                if (!handler.onUncaughtException(t, e, Configuration.getApplication())) {
                    forwardThrowable(t, e);
                }
            } else {
                forwardThrowable(t, e);
            }
        }

        /**
         * Forwards the passed exception to the system handler. Helper class.
         *
         * @param t current thread
         * @param e exception caught
         */
        private void forwardThrowable(Thread t, Throwable e) {
            if (LogHelper.isEnabled(LogHelper.ERROR)) {
                LogHelper.log(this, LogHelper.ERROR, "forward to system exception handler: " + systemExceptionHandler, e);
            }
            // Without a previous default handler, the exception is only logged and goes no
            // further.
            if (systemExceptionHandler != null) {
                systemExceptionHandler.uncaughtException(t, e);
            }
        }
    }

    /**
     * This class wraps a BuildConfig which is an instance object created by AndroidStudio library module. It can fetch different types of values with
     * the help of reflection. This class is here to make this easier.
     *
     *
     */
    public static class BuildConfig {
        private final Class<?> buildConfig;
        private final BuildConfig defaultBuildConfig;

        BuildConfig(Class<?> buildConfig) {
            this(buildConfig, null);
        }

        BuildConfig(Class<?> buildConfig, BuildConfig defaultBuildConfig) {
            this.buildConfig = buildConfig;
            this.defaultBuildConfig = defaultBuildConfig;
        }

        /**
         * Fetch value from a build config instance object and convert it to a given type T.
         *
         * @param fieldName   the field name to fetch
         * @param classLoader the class loader to create instance
         * @return the typed result extracted from field
         */
        public <T> Class<T> getFieldAsClass(String fieldName, ClassLoader classLoader) {
            String className = getFieldAsString(fieldName);
            // An empty class name is treated like a missing field, so the optional class-valued
            // fields can be left blank.
            if (className == null || "".equals(className)) {
                return null;
            }
            try {
                // Class.forName is tried first. The passed class loader is used only when that
                // lookup fails.
                return (Class<T>) Class.forName(className);
            } catch (ClassNotFoundException cex) {
                // fall back to the given class loader
                return Functions.uncheckedException(() -> (Class<T>) classLoader.loadClass(className), "get class from build config field: " + fieldName);
            }
        }

        /**
         * Fetch value from a build config instance object and convert it to a object instance of a given type T.
         *
         * @param typeName    the field name to fetch
         * @param classLoader the class loader to create instance
         * @return the object instance extracted from field
         */
        public Object getFieldAsObject(String typeName, ClassLoader classLoader, Object... args) {
            // Any args are handed to the class's constructor, so the field's class must accept
            // exactly these arguments.
            Class<?> clazz = getFieldAsClass(typeName, classLoader);
            if (clazz != null) {
                ReflectionClass<?> rclazz = new ReflectionClass<>(clazz);
                return Functions.uncheckedException(() -> rclazz.newInstance(args), "get class from build config field: " + typeName);
            }
            return null;
        }

        public Field getField(String fieldName) throws NoSuchFieldException {
            return buildConfig.getField(fieldName);
        }

        public String getFieldAsString(String fieldName) {
            // The result is null when the field is missing, holds null or converts to an empty
            // string. Only a failed read, such as a missing field, falls back to the default
            // config; an empty value does not.
            String classString = null;
            try {
                // The field is read as static (get(null)). Non-string values are converted with
                // String.valueOf, so an int 5 becomes "5".
                Object value = getField(fieldName).get(null);
                classString = value != null ? String.valueOf(value) : null;
                classString = classString != null && classString.length() > 0 ? classString : null;
            } catch (Exception e) {
                LogHelper.log(Srf.class, LogHelper.DEBUG, "no named field in build config - add ''buildConfigField \"String\", \"{0}\", \"\\\"MY_VALUE\\\"\"'' to your gradle file", fieldName);
                if (defaultBuildConfig != null) {
                    classString = defaultBuildConfig.getFieldAsString(fieldName);
                }
            }
            return classString;
        }

        public int getFieldAsInt(String fieldName) {
            // This returns -1 when the field cannot be read and the default config also lacks it.
            // Callers checking for 0 therefore do not catch a missing field.
            int classInt = -1;
            try {
                classInt = getField(fieldName).getInt(null);
            } catch (Exception e) {
                LogHelper.log(Srf.class, LogHelper.DEBUG, "no named field in build config - add ''buildConfigField \"int\", \"{0}\", \"MY_VALUE\"'' to your gradle file", fieldName);
                if (defaultBuildConfig != null) {
                    classInt = defaultBuildConfig.getFieldAsInt(fieldName);
                }
            }
            return classInt;
        }

        public boolean getFieldAsBoolean(String fieldName) {
            // This returns false when the field cannot be read and the default config also lacks
            // it, so every feature flag is off unless it is declared.
            boolean classBoolean = false;
            try {
                classBoolean = getField(fieldName).getBoolean(null);
            } catch (Exception e) {
                LogHelper.log(Srf.class, LogHelper.DEBUG, "no named field in build config - add ''buildConfigField \"boolean\", \"{0}\", \"MY_VALUE\"'' to your gradle file", fieldName);
                if (defaultBuildConfig != null) {
                    classBoolean = defaultBuildConfig.getFieldAsBoolean(fieldName);
                }
            }
            return classBoolean;
        }
    }

    /**
     * This class inherits the original {@link SRGConfig} class and adds clone functionality, to handle the currently used SRGConfig instance with
     * some modification, like overriding the host member with a predefined value.
     * <p>
     * Depending on the current environment, the created SRGConfig provides a {@link SRGConfig.IlHost } for test or stage instead of production.
     */

    static class SRGConfigOverride extends SRGConfig implements Cloneable {
        SRGConfig.IlHost overrideHost;

        public SRGConfigOverride(String bu) {
            super(SRGConfig.IlHost.PROD, bu);
        }

        @Override
        public SRGConfig.IlHost getIlHost() {
            // Once the override is set, it takes precedence over the host passed to the
            // constructor.
            return overrideHost == null ? super.getIlHost() : overrideHost;
        }

        public SRGConfig getConfigForBu(String bu) {
            // The clone keeps the PROD base; only overrideHost is set. Test maps to TEST, Stage to
            // STAGE, and every other environment keeps PROD.
            SRGConfigOverride result = (SRGConfigOverride) clone();
            switch (Srf.Configuration.getEnvironment()) {
                case "Test":
                    result.overrideHost = SRGConfig.IlHost.TEST;
                    break;
                case "Stage":
                    result.overrideHost = SRGConfig.IlHost.STAGE;
                    break;
                default:
                    break;
            }
            return result;
        }

        @NonNull
        @Override
        public Object clone() {
            // super.clone() gives a shallow copy. Fields shared with the prototype are not
            // duplicated.
            return Functions.checkedException(() -> super.clone());
        }
    }

    /**
     * Implementation for SRGLetterboxControllerRepository to disallow ComScoreStreaming reinitialization
     *
     *
     */
    static class SRGLetterboxControllerRepositoryOverride extends SRGLetterboxControllerRepository {
        private final Set<Listener> listeners = new HashSet<>();

        @Override
        public void addListener(@NonNull Listener listener) {
            if (isListenerAllowed(listener)) {
                listeners.add(listener);
                super.addListener(listener);
            }
        }

        @Override
        public void removeListener(@NonNull Listener listener) {
            listeners.add(listener);
            super.removeListener(listener);
        }

        private boolean isListenerAllowed(Listener listener) {
            // Only one ComScoreStreaming listener is ever accepted. Once one is in the set, every
            // further ComScoreStreaming instance is rejected, while other listener types pass. The
            // check compares exact classes, so subclasses are not matched.
            for (Listener l : listeners) {
                if (ComScoreStreaming.class == listener.getClass() && ComScoreStreaming.class == l.getClass()) {
                    return false;
                }
            }
            return true;
        }
    }
}
