/*
 * Loads persisted settings through the settings reducer, applies each one to runtime
 * configuration, and mirrors values into one shared in-memory map of transient settings. startup
 * links a fixed series of setup steps into a chain; each step fetches its setting or settings
 * asynchronously, applies them, and then hands the final callback on to the next step, so the
 * callback runs once the last step reaches doNext. The apply* methods run a single step on its own
 * to reapply one setting after it changes. TransientSettings compares the map before and after
 * each update and, on a change, pushes a sorted label string to the analytics context and notifies
 * registered listeners.
 */
package ch.srf.android.newsapp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.deeplink.model.Rewrite;
import ch.srf.android.deeplink.router.Router;
import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.entity.NavItem;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.entity.json.AppStartJson;
import ch.srf.android.newsapp.entity.json.EnvironmentJson;
import ch.srf.android.urbanairship.util.ConfigUtil;

import com.bridador.flagship.main.Flagship;
import com.google.gson.Gson;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static ch.srf.android.core.helper.LogHelper.DEBUG;
import static ch.srf.android.core.helper.LogHelper.ERROR;
import static ch.srf.android.core.helper.LogHelper.VERBOSE;
import static ch.srf.android.core.helper.LogHelper.isEnabled;
import static ch.srf.android.core.helper.LogHelper.log;
import static ch.srf.android.core.util.Functions.uncheckedException;
import static ch.srf.android.core.util.StringUtils.format;
import static ch.srf.android.deeplink.util.Deeplink.toSchemaObject;

public class SettingsUtil {

    /**
     * One instance shared by the whole process; every setup step writes into it and readers query
     * it through getTransientSettings.
     */
    private static TransientSettings transientSettings = new TransientSettings();

    /**
     * Steps run one after another in array order, each starting only after the previous one calls
     * doNext, so a later step sees transient values set by earlier ones.
     */
    public static void startup(Context context, Runnable callback) {
        SetupIf si = null;

        for (SetupIf s : new SetupIf[]{
                new DarkModeEnabled().in(context),
                new AppStartSetting().in(context),
                new ProfilerEnabled().in(context),
                new PlayerBackgroundLegacyEnabled().in(context),
                new TooltipsEnabled().in(context),
                new PushEnabled().in(context),
                new Environment().in(context),
                new RegionalTeaserRegionId().in(context),
                new TvpHostOverride().in(context),
                new BookmarkCount().in(context),
                new LandingPageImagesEnabled().in(context),
                new LandingPageAutorefresh().in(context),
                new Crash().in(context),
        }) {
            // The first step becomes the head of the chain and is the only one started directly.
            if (si == null) {
                si = s;
            } else {
                // Appends s at the tail, because AbstractSetup.next forwards to the existing link;
                // with three steps linked, head.next(fourth) walks head, second, third and sets
                // third.next.
                si.next(s);
            }
        }

        // si is non-null because the array literal is non-empty; the callback is set on the head
        // only and doNext passes it along.
        si.callback(callback).run();
    }

    @NonNull
    public static TransientSettings getTransientSettings() {
        return transientSettings;
    }

    /**
     * A step built here has no next step and no callback, so nothing runs after it finishes; the
     * same holds for every apply* method below.
     */
    public static void applyTooltipsEnabled(@NonNull Context context) {
        new TooltipsEnabled()
                .in(context)
                .run();
    }

    public static void applyLandingPageImagesEnabled(@NonNull Context context) {
        new LandingPageImagesEnabled()
                .in(context)
                .run();
    }

    public static void applyPushSettings(Context context) {
        new PushEnabled()
                .in(context)
                .run();
    }

    public static void applyTvpHostOverrideSetting(Context context) {
        new TvpHostOverride()
                .in(context)
                .run();
    }

    public static void applyCrashSetting(Context context) {
        new Crash()
                .in(context)
                .run();
    }

    public static void applyProfilerSetting(Context context) {
        new ProfilerEnabled()
                .in(context)
                .run();
    }

    public static void applyLandingPageAutorefresh(Context context) {
        new LandingPageAutorefresh()
                .in(context)
                .run();
    }

    public static void applyPlayerBackgroundLegacyEnabled(Context context) {
        new PlayerBackgroundLegacyEnabled()
                .in(context)
                .run();
    }

    public static void applyEnvironmentSetting(Context context) {
        new Environment()
                .in(context)
                .run();
    }

    /**
     * Passing s makes the step overwrite the stored region id with s before storing and mirroring
     * it.
     */
    public static void applyRegionTeaserRegionId(Context context, String s) {
        new RegionalTeaserRegionId(s)
                .in(context)
                .run();
    }

    public static void applyDarkModeEnabled(Context context) {
        new DarkModeEnabled()
                .in(context)
                .run();
    }

    /**
     * FlagshipSettings is not part of the startup chain, so its value reaches the transient map
     * only through this call.
     */
    public static void applyFlagshipSettings(Context context) {
        new FlagshipSettings().in(context).run();
    }

    /**
     * Accepts every setting; SingleSetup.onSuccess uses the result to choose between apply and
     * onInvalid.
     */
    public static boolean isValid(@NonNull Setting setting) {
        return true;
    }

    // ---------- setups

    static interface SetupIf extends Runnable {

        /**
         * Stores the Runnable to run when the chain ends and returns this, so calls can be
         * chained.
         */
        public SetupIf callback(Runnable callback);

        /**
         * Appends a step at the end of the chain and returns this.
         */
        public SetupIf next(SetupIf next);

    }

    /**
     * Loads one setting by name through the settings reducer, which reports back to this object
     * through onSuccess or onError.
     */
    abstract static class SingleSetup extends AbstractSetup implements Callback<Setting> {

        String name;

        SingleSetup(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            BeanConfig.getSettingsReducer(context).getSetting(name, this);
        }

        @Override
        public final void onSuccess(Setting setting) {

            // A missing setting arrives as null and is passed straight to apply, so apply must
            // cope with null; Crash and AppStartSetting create a default in that case.
            if (setting == null || isValid(setting)) {
                apply(setting);
            } else {
                onInvalid(setting);
            }

            // If apply throws, this line is not reached, and neither the remaining steps nor the
            // final callback run.
            doNext();
        }

        @Override
        public final void onError(Throwable e) {
            // A failed load is only logged, and the chain continues, so one unreadable setting
            // does not block startup.
            if (isEnabled(ERROR)) {
                log(SettingsUtil.class, ERROR, "error occured while load setting: " + name, e);
            }
            doNext();
        }

        @Override
        public boolean isObsolete() {
            return false;
        }

        /**
         * Default does nothing; TvpHostOverride overrides it to clear its host override.
         */
        protected void onInvalid(Setting setting) {
        }

        abstract void apply(Setting setting);

    }

    /**
     * Loads several settings at once; duplicate names collapse into the set, and apply receives
     * the whole collection in one call.
     */
    abstract static class MultiSetup extends AbstractSetup implements Callback<Collection<Setting>> {

        Set<String> names;

        MultiSetup(String... name) {
            this.names = new HashSet<>(Arrays.asList(name));
        }

        @Override
        public void run() {
            BeanConfig.getSettingsReducer(context).getSettings(names, this);
        }

        @Override
        public final void onSuccess(Collection<Setting> settings) {
            // There is no null or validity check here, unlike SingleSetup; apply receives the
            // collection as the reducer delivers it.
            apply(settings);
            doNext();
        }

        @Override
        public final void onError(Throwable e) {
            if (isEnabled(ERROR)) {
                log(SettingsUtil.class, ERROR, "error occured while load settings: " + names, e);
            }
            doNext();
        }

        @Override
        public boolean isObsolete() {
            return false;
        }

        abstract void apply(Collection<Setting> settings);

    }

    /**
     * Holds the chain link, the final callback and the context; in must be called before run,
     * because run and store use the context.
     */
    abstract static class AbstractSetup implements SetupIf {

        SetupIf next;
        Runnable callback;

        Context context;

        public SetupIf in(Context context) {
            this.context = context;
            return this;
        }

        @Override
        public SetupIf callback(Runnable callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public SetupIf next(SetupIf next) {
            // Recursive append: each link passes the new step down until it reaches the last link,
            // whose next is still null.
            if (this.next == null) {
                this.next = next;
            } else {
                this.next.next(next);
            }
            return this;
        }

        void store(Setting setting) {
            // Persists the setting with a null callback, so the step does not wait for the write
            // to finish.
            BeanConfig.getSettingsReducer(context).setSetting(setting, null);
        }

        /**
         * Hands the callback to the next step before running it, so only the last link runs it;
         * for A→B→C with callback X, A gives X to B, B gives X to C, and C runs X.
         */
        void doNext() {
            if (next != null) {
                next.callback(callback).run();
            } else if (callback != null) {
                callback.run();
            }
        }

    }

    /**
     * A developer switch that forces a crash on the next start.
     */
    static class Crash extends SingleSetup {

        Crash() {
            super("crash");
        }

        @Override
        void apply(Setting setting) {

            // On the first run no setting exists, so one is created with value false, role
            // user_dev and sort Integer.MAX_VALUE, and then stored.
            if (setting == null) {
                setting = new Setting();
                setting.setName("crash");
                setting.setRole("user_dev");
                setting.setSort(Integer.MAX_VALUE);
                setting.setValue(false);
                store(setting);
            } else if (setting.getBoolean()) {
                // The flag is reset and stored before the exception is thrown, so the following
                // start does not crash again; the throw also stops the chain, because
                // SingleSetup.onSuccess never reaches doNext.
                setting.setValue(false);
                store(setting);
                throw new RuntimeException("Test Crash");
            }

        }

    }

    static class Environment extends SingleSetup {

        Environment() {
            super("environment");
        }

        /**
         * Delays the rest of the chain until the deeplink rewrites for nav items have been added,
         * whether loading the nav items succeeds or fails.
         */
        @Override
        void doNext() {
            addRoutingRewritesForNavItems().then(res -> super.doNext());
        }

        @Override
        void apply(Setting setting) {

            EnvironmentJson environmentJson = EnvironmentJson.valuesOf(setting);

            String currentEnvironmentString = Srf.Configuration.getEnvironment();

            // Acts only when a selection exists and differs from the current environment: it
            // records the choice, flushes cached articles and only then switches the environment.
            if (environmentJson.getSelected() != null && !environmentJson.getSelected().equals(currentEnvironmentString)) {

                getTransientSettings().set(
                        new Pair<String, Object>(name, environmentJson.getSelected())
                );

                BeanConfig.getArticleReducer(context).flushArticles(null);

                Srf.Configuration.setEnvironment(environmentJson.getSelected());

            }

        }

        /**
         * Returns a Defer that completes after rewrites for every landing-page nav item are
         * registered, or right away when loading nav items fails.
         */
        private Defer<Void> addRoutingRewritesForNavItems() {

            Defer<Void> defer = new Defer<>();

            BeanConfig.getAppConfigReducer(context).getNavItems(new Callback2<>(navItems -> {
                Router router = Srf.Configuration.getDeeplinkRouter();
                Pair<String, String> schemes = router.getUriSchemas();

                for (NavItem navItem : navItems) {

                    // Checked exceptions from parsing the nav item URI are rethrown unchecked.
                    Deeplink deeplinkObject = uncheckedException(() -> toSchemaObject(navItem.getUri()));

                    if (deeplinkObject instanceof LandingPage) {
                        LandingPage landingPage = (LandingPage) deeplinkObject;

                        Rewrite rewrite = new Rewrite(
                                "(" + schemes.first + "|" + schemes.second + "):\\/\\/landingpage\\?id=" + landingPage.getId(),
                                schemes.second + "://menu?breadcrumb=news," + navItem.getName()
                        );

                        router.getRewrites().addRewrite(rewrite);

                    }
                }

                // Marked done only after the loop, so the chain resumes once all rewrites are in
                // the router.
                defer.done();
                return navItems;

            }, throwable -> {
                // Without the app configuration no rewrites are added, and the chain goes on.
                defer.done();
                return throwable;
            }), true, 0);

            return defer;
        }

    }

    static class FlagshipSettings extends AbstractSetup {

        @Override
        public void run() {
            // Reads the A/B modification with default 0 and writes it into the transient map,
            // where toAnalyticsString reports it as abtest_latest_articles.
            int modification = Flagship.Companion.getModification("abTestLatestArticles", 0, true);
            getTransientSettings().set(new Pair<String, Object>("abTestLatestArticles", modification));
            log(this, DEBUG, "abTestLatestArticles = " + modification);

            doNext();
        }
    }

    static class DarkModeEnabled extends AbstractSetup {

        @Override
        public void run() {
            // Reads no stored setting; the value comes from the theme currently in effect for the
            // context.
            getTransientSettings().set(new Pair<String, Object>("dark_mode", AppUtil.isDarkTheme(context)));

            doNext();
        }
    }

    static class PlayerBackgroundLegacyEnabled extends SingleSetup {

        PlayerBackgroundLegacyEnabled() {
            super("playerBackgroundLegacyEnabled");
        }

        @Override
        void apply(Setting setting) {

            // Pushes the flag into the player configuration and mirrors it into the transient map
            // under the setting name.
            Srf.Configuration.setPlayerLegacyBehaviorEnabled(setting.getBoolean());
            getTransientSettings().set(new Pair<String, Object>(
                    name,
                    setting.getBoolean()
            ));

        }

    }

    static class ProfilerEnabled extends SingleSetup {

        ProfilerEnabled() {
            super("profilerEnabled");
        }

        @Override
        void apply(Setting setting) {

            // Enables or disables the profiler globally and mirrors the flag into the transient
            // map.
            Profiler.getConfiguration().setEnabled(
                    setting.getBoolean()
            );

            getTransientSettings().set(new Pair<String, Object>(
                    name,
                    setting.getBoolean()
            ));

        }

    }

    static class PushEnabled extends MultiSetup {

        /**
         * Maps each push setting name to the push tags it turns on; several settings may share no
         * tag, and one setting may add several.
         */
        static Map<String, String[]> TAGS = new HashMap<>();

        static {
            TAGS.put("pushNewsEnabled", new String[]{"news", "kultur"});
            TAGS.put("pushSportEnabled", new String[]{"sport"});
            TAGS.put("pushNewsBackgroundEnabled", new String[]{"longform"});
            TAGS.put("pushNewsUpdateEnabled", new String[]{"news-update"});
            TAGS.put("pushNewsUpdateMorningEnabled", new String[]{"news-morning"});
        }

        PushEnabled() {
            super(
                    "pushNewsEnabled",
                    "pushSportEnabled",
                    "pushNewsBackgroundEnabled",
                    "pushNewsUpdateEnabled",
                    "pushNewsUpdateMorningEnabled"
            );
        }

        @Override
        public void run() {

            // When the push SDK is not flying, the step skips loading and moves on, leaving tags
            // and transient values unchanged.
            if (UAirship.isFlying()) {
                super.run();
            } else {
                doNext();
            }

        }

        @Override
        void apply(Collection<Setting> settings) {

            // Collects the union of tags of all enabled settings; for example, pushNewsEnabled
            // true and pushSportEnabled false yields {news, kultur}.
            Set<String> tags = new HashSet<>();

            // Sized to the collection so each setting fills one slot, and all values are set in
            // one call, so listeners are notified at most once.
            Pair<String, Object>[] pairs = new Pair[settings.size()];
            int i = 0;

            for (Setting setting : settings) {

                pairs[i++] = new Pair<>(
                        setting.getName(),
                        setting.getBoolean()
                );

                if (setting.getBoolean()) {

                    String[] _tags = TAGS.get(setting.getName());

                    if (_tags != null) {
                        tags.addAll(Arrays.asList(_tags));
                    }

                }
            }

            // The full tag set is passed in one call, built from the enabled settings only.
            ConfigUtil.setEnabled(tags);

            getTransientSettings().set(pairs);

        }

    }

    static class AppStartSetting extends SingleSetup {

        @Nullable
        private AppStartJson appStartJson;

        AppStartSetting() {
            this(null);
        }

        AppStartSetting(@Nullable AppStartJson appStartJson) {
            super("appStartSetting");

            this.appStartJson = appStartJson;
        }

        @Override
        void apply(Setting setting) {

            // With no stored setting, a default AppStartJson is serialized first, so the parse
            // below always has JSON to read.
            if (setting == null) {
                setting = new Setting();
                setting.setName("appStartSetting");
                setting.setRole("system");
                setting.setSort(Integer.MAX_VALUE);
                setting.setValue(new Gson().toJson(new AppStartJson()));
            }

            // Only a freshly loaded value is incremented; a stored count of 4 becomes 5, while an
            // AppStartJson given to the constructor is stored unchanged.
            if (appStartJson == null) {
                appStartJson = new Gson().fromJson(setting.getJson(), AppStartJson.class);

                appStartJson.setCurrentAppStartCount(appStartJson.getCurrentAppStartCount() + 1);
            }

            setting.setValue(new Gson().toJson(appStartJson));
            store(setting);
        }

    }

    static class TooltipsEnabled extends MultiSetup {

        TooltipsEnabled() {
            super(
                    "tooltipPushEnabled",
                    "tooltipBookmarkEnabled"
            );
        }

        @Override
        void apply(Collection<Setting> settings) {

            // Mirrors the two tooltip flags into the transient map in one set call.
            Pair<String, Object>[] pairs = new Pair[settings.size()];
            int i = 0;

            for (Setting setting : settings) {
                pairs[i++] = new Pair<>(
                        setting.getName(),
                        setting.getBoolean()
                );
            }

            getTransientSettings().set(pairs);

        }

    }

    static class TvpHostOverride extends SingleSetup {

        TvpHostOverride() {
            super("tvpHostOverride");
        }

        @Override
        void apply(Setting setting) {
            // The cached reducer is flushed first, and then the override is set on the instance
            // the factory bean returns.
            BeanConfig.flushCachedTvpReducer();
            BeanConfig.tvpReducerFactoryBean.get(context).setHostOverride(setting.getString());
        }

        @Override
        protected void onInvalid(Setting setting) {
            // Clears the override without flushing the cached reducer.
            BeanConfig.tvpReducerFactoryBean.get(context).setHostOverride(null);
        }

    }

    static class RegionalTeaserRegionId extends SingleSetup {

        private final String regionTeaserRegionId;

        RegionalTeaserRegionId() {
            super("regionalTeaserRegionId");
            this.regionTeaserRegionId = null;
        }

        RegionalTeaserRegionId(String regionTeaserRegionId) {
            super("regionalTeaserRegionId");
            this.regionTeaserRegionId = regionTeaserRegionId;
        }


        @Override
        void apply(Setting setting) {
            // With an id from the constructor, the stored value is replaced before storing;
            // otherwise the loaded value is stored again unchanged.
            if (regionTeaserRegionId != null) {
                setting.setValue(regionTeaserRegionId);
            }

            store(setting);

            getTransientSettings().set(new Pair<String, Object>(name, setting.getString()));

        }

    }

    static class LandingPageAutorefresh extends SingleSetup {

        LandingPageAutorefresh() {
            super("landingpageAutoRefresh");
        }

        @Override
        void apply(Setting setting) {
            // Stored as an Integer; TransientSettings starts this key at 0.
            getTransientSettings().set(new Pair<String, Object>(name, setting.getInteger()));
        }

    }

    static class LandingPageImagesEnabled extends SingleSetup {

        LandingPageImagesEnabled() {
            super("landingPageImagesEnabled");
        }

        @Override
        void apply(Setting setting) {
            getTransientSettings().set(new Pair<String, Object>(name, setting.getBoolean()));
        }

    }

    static class BookmarkCount extends SingleSetup {

        /**
         * The only constructor sets this to null, so apply keeps the loaded value.
         */
        private final Integer numberOfActiveBookmarks;

        BookmarkCount() {
            super("activeBookmarks");
            this.numberOfActiveBookmarks = null;
        }

        @Override
        void apply(Setting activebookmarks) {
            if (numberOfActiveBookmarks != null) {
                activebookmarks.setValue(numberOfActiveBookmarks);
            }

            // Mirrors the count into the transient map before storing the setting.
            getTransientSettings().set(
                    new Pair<String, Object>(name, activebookmarks.getInteger()),
                    new Pair<String, Object>("activeBookmarks", activebookmarks.getInteger())
            );

            store(activebookmarks);
        }

    }


    // ---------- settings


    public static class TransientSettings {

        /**
         * Current values by key; replaced only through the synchronized set, and read by the
         * getters.
         */
        private Map<String, Object> settings = new HashMap<>();

        /**
         * Only keys in this map appear in the analytics label; for example, environment is kept in
         * the transient map but never reported.
         */
        private static Map<String, String> analyticsKeyMapping = new HashMap<>();

        static {
            analyticsKeyMapping.put("pushSportEnabled", "push_sport");
            analyticsKeyMapping.put("pushNewsEnabled", "push_news");
            analyticsKeyMapping.put("pushNewsBackgroundEnabled", "push_news_background");
            analyticsKeyMapping.put("pushNewsUpdateEnabled", "push_news_update");
            analyticsKeyMapping.put("pushNewsUpdateMorningEnabled", "push_news_morning");
            analyticsKeyMapping.put("autoplayEnabled", "autoplay");
            analyticsKeyMapping.put("autoplayWifiEnabled", "autoplay_wifi_only");
            analyticsKeyMapping.put("landingPageImagesEnabled", "landingpage_images");
            analyticsKeyMapping.put("activeBookmarks", "active_bookmarks");
            analyticsKeyMapping.put("dark_mode", "dark_mode");
            analyticsKeyMapping.put("abTestLatestArticles", "abtest_latest_articles");

        }

        TransientSettings() {

            // Defaults seen by readers before the startup steps overwrite them; getAsInt and
            // getAsBoolean return 0 or false for keys that are missing.
            settings.put("environment", "Prod");
            settings.put("landingPageImagesEnabled", false);
            settings.put("activeBookmarks", 0);
            settings.put("autoplayEnabled", false);
            settings.put("landingpageAutoRefresh", 0);
        }

        private List<OnSettingsChanged> onSettingsChanged = new ArrayList<>();

        public void addOnSettingsChanged(OnSettingsChanged listener) {
            onSettingsChanged.add(listener);
        }

        public void removeOnSettingsChanged(OnSettingsChanged listener) {
            onSettingsChanged.remove(listener);
        }

        /**
         * Listeners receive the live map and the snapshot taken before the change.
         */
        void fireOnSettingsChanged(String key, Map<String, Object> settings, Map<String, Object> previousSettings) {
            for (OnSettingsChanged listener : onSettingsChanged) {
                listener.onSettingsChanged(key, settings, previousSettings);
            }
        }

        /**
         * Sets the given settings and notifies the listeners if any value changed.
         *
         * @param settings array of settings
         */
        @SafeVarargs
        final synchronized void set(Pair<String, Object>... settings) {

            // A call without pairs changes nothing and notifies no one.
            if (settings == null || settings.length == 0) {
                return;
            }

            String changedKey = null;
            // Copy taken before any put, used both for the change check and as previousSettings
            // for listeners.
            Map<String, Object> previousSettings = new HashMap<>(this.settings);

            for (Pair<String, Object> setting : settings) {
                // Holds the last changed key in argument order; if a and then b both change,
                // listeners receive only "b".
                if (set(setting.first, setting.second)) {
                    changedKey = setting.first;
                }
            }

            // Analytics and listeners are triggered only when the map as a whole differs from the
            // snapshot.
            if (!this.settings.equals(previousSettings)) {
                Srf.Configuration.getAnalyticsContext().setContextLabel(
                        "user_settings",
                        toAnalyticsString()
                );
                fireOnSettingsChanged(changedKey, this.settings, previousSettings);
            }

        }

        public boolean has(String key) {
            // An absent key and a key mapped to null both count as missing.
            return get(key) != null;
        }

        public boolean getAsBoolean(String key) {
            // The stored value must be a Boolean or absent, otherwise the cast throws
            // ClassCastException.
            Boolean v = (Boolean) get(key);

            return v != null ? v : false;
        }

        public String getAsString(String key) {
            return (String) get(key);
        }

        public int getAsInt(String key) {
            // The stored value must be an Integer or absent, otherwise the cast throws
            // ClassCastException.
            Integer v = (Integer) get(key);

            return v != null ? v : 0;
        }

        public String getAnalyticsName(String key) {
            return analyticsKeyMapping.get(key);
        }

        private boolean set(String key, Object value) {

            // Objects.equals treats two nulls as equal; an unchanged value is not logged or
            // written, and false tells the caller nothing changed.
            if (Objects.equals(settings.get(key), value)) {
                return false;
            }

            if (isEnabled(VERBOSE)) {
                log(this, VERBOSE, "set transient setting: {0} = {1}", key, value);
            }

            settings.put(key, value);

            return true;
        }

        private Object get(String key) {

            if (isEnabled(VERBOSE)) {
                log(this, VERBOSE, "get transient setting: {0}", key);
            }

            return settings.get(key);
        }

        /**
         * With landingPageImagesEnabled false, activeBookmarks 3, environment "Prod" and push
         * enabled, the result is active_bookmarks(3);landingpage_images(0);push(1).
         */
        private String toAnalyticsString() {

            List<String> values = new ArrayList<>();

            for (String type : settings.keySet()) {

                Object setting = settings.get(type);

                String analyticsName = analyticsKeyMapping.get(type);

                if (analyticsName != null && setting != null) {

                    // booleans are reported as "1" / "0"
                    if (Boolean.class.isAssignableFrom(setting.getClass()) || boolean.class.isAssignableFrom(setting.getClass())) {
                        setting = (Boolean) setting ? "1" : "0";
                    }

                    values.add(format("{0}({1})", analyticsName, String.valueOf(setting)));
                }
            }

            // The push entry is added on every call and comes from ConfigUtil rather than from
            // this map.
            values.add(format("{0}({1})", "push", ConfigUtil.isEnabled() ? "1" : "0"));

            // Sorting gives a fixed order, since HashMap iteration order is undefined.
            Collections.sort(values);

            return TextUtils.join(";", values);
        }

        /**
         * Called on each change with the last changed key, the current map and the previous
         * snapshot.
         */
        public interface OnSettingsChanged {
            void onSettingsChanged(String key, Map<String, Object> settings, Map<String, Object> previousSettings);
        }

    }

}
