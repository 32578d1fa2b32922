package ch.srf.android.newsapp;

import android.content.Context;
import android.widget.ListAdapter;

import ch.srf.android.Srf;
import ch.srf.android.bean.Bean;
import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.BeanDelegateFactory;
import ch.srf.android.core.event.adapter.LocationAdapter;
import ch.srf.android.core.util.Environment;
import ch.srf.android.newsapp.config.RemoteConfigurator;
import ch.srf.android.newsapp.converter.EntityConverter;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.entity.json.EnvironmentJson;
import ch.srf.android.newsapp.menu.MenuAdapter;
import ch.srf.android.newsapp.persistence.OrmDatabase;
import ch.srf.android.newsapp.reducer.AppConfigReducer;
import ch.srf.android.newsapp.reducer.ArticleReducer;
import ch.srf.android.newsapp.reducer.BookmarkReducer;
import ch.srf.android.newsapp.reducer.MeteoReducer;
import ch.srf.android.newsapp.reducer.NewsTickerReducer;
import ch.srf.android.newsapp.reducer.SettingsReducer;
import ch.srf.android.newsapp.reducer.TvpReducer;
import ch.srf.android.newsapp.reducer.TvpReducerFactory;
import ch.srf.android.newsapp.util.MeteoMapper;
import ch.srf.android.newsapp.util.TransitionBuilder;

import java.util.Arrays;

/**
 * The app's beans, declared in res/xml/newsapp_beans.xml, by name, and the parts of their setup
 * that the declarations cannot express: the servers the reducers talk to and the setting defaults.
 * <p>
 * Servers (paths relative to the base):
 * <ul>
 * <li>{@link #APP_CONFIG_BASE}: the app configuration, app_config_{prod|stage|dev}_{major}_{minor}.json</li>
 * <li>{@link #NEWS_SERVICE_BASE}: articleinfo/{id}, /newsticker (and, in MeteoReducer, meteo/...)</li>
 * <li>the CMS host of the current environment: programm/tv/... (or the tvpHostOverride setting)</li>
 * </ul>
 */
public final class BeanConfig {

    public static final String APP_CONFIG_BASE = "https://www.broadcaster.example/static/mobile/newsappconf/";
    public static final String NEWS_SERVICE_BASE = "https://ws.newsapp.example/";

    public static final Bean<OrmDatabase> ormDatabaseBean = new Bean<>("ormDatabase");
    public static final Bean<SettingsReducer> settingsReducerBean = new Bean<>("settingsReducer");
    public static final Bean<ArticleReducer> articleReducerBean = new Bean<>("articleReducer");
    public static final Bean<AppConfigReducer> appConfigReducerBean = new Bean<>("appConfigReducer");
    public static final Bean<MeteoReducer> meteoReducerBean = new Bean<>("meteoReducer");
    public static final Bean<NewsTickerReducer> newsTickerReducerBean = new Bean<>("newsTickerReducer");
    public static final Bean<TvpReducer> tvpReducerBean = new Bean<>("tvpReducer");
    public static final Bean<BookmarkReducer> bookmarkReducerBean = new Bean<>("bookmarkReducer");
    public static final Bean<TvpReducerFactory> tvpReducerFactoryBean = new Bean<>("tvpReducerFactory");
    public static final Bean<RemoteConfigurator> remoteConfiguratorBean = new Bean<>("remoteConfigurator");
    public static final Bean<TransitionBuilder> transitionBuilderBean = new Bean<>("transitionBuilder");
    public static final Bean<MeteoMapper> meteoMapperBean = new Bean<>("meteoMapper");
    public static final Bean<LocationAdapter> localizerBean = new Bean<>("localizer");
    public static final Bean<MenuAdapter> tvpMenu = new Bean<>("tvpMenu");
    public static final Bean<ListAdapter> drawerMenuBean = new Bean<>("drawerMenu");

    /**
     * The TV programme reducer is made anew by its factory on every bean lookup (the host
     * override may change); this keeps one until the override changes.
     */
    private static TvpReducer cachedTvpReducer;

    private BeanConfig() {
    }

    public static SettingsReducer getSettingsReducer(Context context) {
        return settingsReducerBean.get(context);
    }

    public static ArticleReducer getArticleReducer(Context context) {
        return articleReducerBean.get(context);
    }

    public static AppConfigReducer getAppConfigReducer(Context context) {
        return appConfigReducerBean.get(context);
    }

    public static MeteoReducer getMeteoReducer(Context context) {
        return meteoReducerBean.get(context);
    }

    public static NewsTickerReducer getNewsTickerReducer(Context context) {
        return newsTickerReducerBean.get(context);
    }

    /**
     * @return null while the beans are not loaded
     */
    public static synchronized TvpReducer getTvpReducer(Context context) {
        if (cachedTvpReducer == null) {
            cachedTvpReducer = tvpReducerBean.get(context);
        }
        return cachedTvpReducer;
    }

    public static synchronized void flushCachedTvpReducer() {
        cachedTvpReducer = null;
    }

    /* setup of the beans */

    public static class AppConfigReducerFactory implements BeanContext.BeanFactory<AppConfigReducer> {
        @Override
        public AppConfigReducer create(BeanContext beanContext, Context context) {
            AppConfigReducer reducer = AppConfigReducer.newInstance(APP_CONFIG_BASE);
            reducer.setBeanContext(beanContext);
            reducer.setDb(ormDatabaseBean.get(beanContext));
            return reducer;
        }
    }

    public static class ArticleReducerFactory implements BeanContext.BeanFactory<ArticleReducer> {
        @Override
        public ArticleReducer create(BeanContext beanContext, Context context) {
            ArticleReducer reducer = ArticleReducer.newInstance(NEWS_SERVICE_BASE);
            reducer.setDb(ormDatabaseBean.get(beanContext));
            reducer.setEntityConverter((EntityConverter) beanContext.getBean("entityConverter"));
            return reducer;
        }
    }

    public static class NewsTickerReducerFactory implements BeanContext.BeanFactory<NewsTickerReducer> {
        @Override
        public NewsTickerReducer create(BeanContext beanContext, Context context) {
            NewsTickerReducer reducer = NewsTickerReducer.newInstance(NEWS_SERVICE_BASE);
            reducer.setDb(ormDatabaseBean.get(beanContext));
            return reducer;
        }
    }

    /**
     * The TV programme reducer on the CMS host of the current environment; the default that
     * TvpReducerFactory makes when no host override is set.
     */
    public static class CmsTvpReducer extends TvpReducer {
        @Override
        protected String getBase() {
            return "https://" + Srf.Configuration.getCmsHost().valueOf(Environment.get());
        }
    }

    /**
     * The settings reducer as declared, with the defaults of the settings that have no stored
     * value yet; they make the settings list and are what the app follows until changed.
     */
    public static class SettingsReducerFactory extends BeanDelegateFactory<SettingsReducer> {
        @Override
        public SettingsReducer create(BeanContext beanContext, Context context) {
            SettingsReducer reducer = super.create(beanContext, context);

            // push topics
            reducer.addDefaultSetting(newSetting(Setting.NAME_PUSH_NEWS_ENABLED, true, Setting.ROLE_USER, 11));
            reducer.addDefaultSetting(newSetting(Setting.NAME_PUSH_SPORT_ENABLED, true, Setting.ROLE_USER, 12));
            reducer.addDefaultSetting(newSetting(Setting.NAME_PUSH_NEWS_UPDATE_EVENING_ENABLED, true, Setting.ROLE_USER, 13));
            reducer.addDefaultSetting(newSetting(Setting.NAME_PUSH_NEWS_UPDATE_MORNING_ENABLED, true, Setting.ROLE_USER, 14));
            reducer.addDefaultSetting(newSetting(Setting.NAME_PUSH_NEWS_BACKGROUND_ENABLED, true, Setting.ROLE_USER, 15));

            // autoplay, phones only
            reducer.addDefaultSetting(newSetting(Setting.NAME_AUTOPLAY_ENABLED, true, Setting.ROLE_USER_PHONE, 21));
            reducer.addDefaultSetting(newSetting(Setting.NAME_AUTOPLAY_WIFI_ENABLED, true, Setting.ROLE_USER_PHONE, 22));

            // developer settings
            EnvironmentJson environment = new EnvironmentJson();
            environment.setSelected(Srf.Configuration.getDefaultEnvironment());
            environment.setValues(Arrays.asList(Environment.Prod.name(), Environment.Stage.name(), Environment.Test.name()));
            Setting environmentSetting = environment.toSetting();
            environmentSetting.setSort(31);
            reducer.addDefaultSetting(environmentSetting);
            reducer.addDefaultSetting(newSetting(Setting.NAME_TVP_HOST_OVERRIDE, "", Setting.ROLE_USER_DEV, 32));
            reducer.addDefaultSetting(newSetting(Setting.NAME_CACHE_ENABLED, true, Setting.ROLE_USER_DEV, 33));
            reducer.addDefaultSetting(newSetting(Setting.NAME_PROFILER_ENABLED, false, Setting.ROLE_USER_DEV, 34));
            reducer.addDefaultSetting(newSetting(Setting.NAME_PLAYER_BACKGROUND_LEGACY_ENABLED, Srf.Configuration.isPlayerLegacyBehaviorEnabled(), Setting.ROLE_USER_DEV, 35));
            reducer.addDefaultSetting(newSetting(Setting.NAME_TOOLTIP_BOOKMARK_ENABLED, true, Setting.ROLE_USER_DEV, 36));
            // minutes in the background after which the home pages reload
            reducer.addDefaultSetting(newSetting(Setting.NAME_LANDINGPAGE_AUTO_REFRESH, 10, Setting.ROLE_USER_DEV, 37));
            reducer.addDefaultSetting(newSetting(Setting.NAME_LANDINGPAGE_IMAGES_ENABLED, true, Setting.ROLE_USER_DEV, 38));

            // state kept by the app; no region chosen yet means the first one
            reducer.addDefaultSetting(newSetting(Setting.NAME_REGIONAL_TEASER_REGION_ID, "", Setting.ROLE_SYSTEM, 41));
            reducer.addDefaultSetting(newSetting(Setting.NAME_ACTIVE_BOOKMARKS, 0, Setting.ROLE_SYSTEM, 42));
            return reducer;
        }

        private static Setting newSetting(String name, Object value, String role, int sort) {
            Setting setting = new Setting();
            setting.setName(name);
            setting.setValue(value);
            setting.setRole(role);
            setting.setSort(sort);
            return setting;
        }
    }
}
