package ch.srf.android.newsapp.application;

import android.os.Build;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.application.BeanContextApplication;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.BuildConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.ActivityLauncherEventController;
import ch.srf.android.newsapp.analytics.content.ContentDescriptionFactory;
import ch.srf.android.newsapp.persistence.OrmDatabase;
import ch.srf.android.newsapp.shortcut.GlobalConfigNews;
import ch.srf.android.newsapp.shortcut.LandingpageShortcut;
import ch.srf.android.newsapp.shortcut.TvpChannelShortcut;
import ch.srf.android.newsapp.util.SettingsUtil;
import ch.srf.android.shortcut.GlobalConfig;
import ch.srf.android.shortcut.ShortcutManager;

import com.bridador.flagship.main.Flagship;
import com.google.firebase.FirebaseApp;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.urbanairship.Autopilot;

/**
 * The app: sets up the library with the app's build configuration and resources, loads the beans of
 * R.xml.newsapp_beans, applies the stored settings once they are loaded, and starts what the
 * screens rely on: the controller that opens screens for tab, menu and page events, the launcher
 * shortcuts, push and the A/B test.
 */
public class Application extends BeanContextApplication {

    /**
     * From the application's creation to the first landing page loaded.
     */
    private Profiler startProfiler;
    private ActivityLauncherEventController activityLauncherEventController;
    private boolean contentLoaded;
    private final Defer<Void> started = new Defer<>();

    public Application() {
        super(R.xml.newsapp_beans, BuildConfig.class, R.class);
    }

    @Override
    public void onCreate() {
        startProfiler = new Profiler().start();
        // Firebase (Crashlytics, analytics) before the library's configuration asks for it.
        FirebaseApp.initializeApp(this);
        super.onCreate();
        // The process that restarts the app after a database migration only does that.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return;
        }

        // Opens the screens for tab, menu and page events; with the application as its context it
        // launches from the activity in front.
        activityLauncherEventController = new ActivityLauncherEventController();
        activityLauncherEventController.setContext(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            registerShortcuts();
        }

        // Push: the autopilot named in the manifest (push/NewsAutoPilot) configures the push SDK.
        Autopilot.automaticTakeOff(this);

        // The A/B settings apply once the test's decisions are there.
        Flagship.Companion.start(this, BuildConfig.FLAGSHIP_ENV_ID, null, () -> SettingsUtil.applyFlagshipSettings(this));

        // The beans load now rather than with the first screen, so a link or a notification action
        // that opens no screen finds them too.
        setCurrentContext(this);
    }

    @Override
    protected void onBeanContextLoaded(BeanContext beanContext) {
        super.onBeanContextLoaded(beanContext);
        SettingsUtil.startup(this, started::done);
    }

    /**
     * Completes once the stored settings are applied; the router then also knows the sections of
     * the app configuration (their links lead to the home screen's tabs).
     */
    public Defer<Void> onStarted() {
        return started;
    }

    /**
     * Called when a landing page's first page has loaded. The first call ends the start: the start
     * time is logged and the database is cleaned up off the main thread.
     */
    public void onContentLoaded(TypedUri uri) {
        if (contentLoaded) {
            return;
        }
        contentLoaded = true;
        startProfiler.out("app start until content loaded - uri: {0}", uri).stop();

        OrmDatabase db = BeanConfig.ormDatabaseBean.get(this);
        if (db != null) {
            DeferFactory.getInstance().forAsyncTask(() -> {
                db.cleanUp();
                return null;
            });
        }
    }

    private void registerShortcuts() {
        ShortcutManager shortcutManager = ShortcutManager.getInstance(this, new ContentDescriptionFactory(), new ch.srf.android.shortcut.persistence.OrmDatabase());
        // The library's defaults, with the maximum visit age that the app's preferences may set.
        GlobalConfig defaults = shortcutManager.getGlobalConfig();
        shortcutManager.setGlobalConfig(new GlobalConfigNews(defaults.getManageInternalMillis(), defaults.getDeleteThreshold(),
                defaults.getShortcutDelayInMillis(), defaults.getMaxMeasurementAgeInMinutes()));
        shortcutManager.addShortcuts(new LandingpageShortcut(), new TvpChannelShortcut());
        LogHelper.log(this, LogHelper.DEBUG, "shortcuts registered: {0}", shortcutManager.getShortcuts());
    }
}
