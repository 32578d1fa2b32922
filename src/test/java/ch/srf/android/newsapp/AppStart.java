package ch.srf.android.newsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.newsapp.activity.BaseActivity;
import ch.srf.android.newsapp.application.Application;
import ch.srf.android.shortcut.ShortcutManager;
import ch.srf.android.shortcut.tracker.ShortcutTracker;
import standin.server.StandInServer;

/**
 * The app's start, with Robolectric as its host (README: "Start"). Starts the stand-in server (or
 * leaves the app offline with -Dstart.offline=true), creates the Application and the activity the
 * manifest gives for the launcher, or for the URI in -Dstart.uri, runs the main looper until idle,
 * launches what the app starts meanwhile as the host would, then prints the visible texts of the
 * screen in front and writes a PNG of it (-Dstart.png, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.offline")) {
            Host.goOffline();
        }
        String uri = System.getProperty("start.uri", "");
        Activity activity = Host.launch(uri.isEmpty() ? null : Uri.parse(uri));
        System.out.println("=== " + activity.getClass().getName() + (uri.isEmpty() ? "" : " for " + uri));
        for (String line : Host.visibleTexts(activity)) {
            System.out.println(line);
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        Host.screenshot(activity, png);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }

    /**
     * The host's part of {@link Activity#startActivityIfNeeded} (the bottom navigation and the
     * app's commands use it): Robolectric hands it to a task manager that records nothing, so the
     * start is lost. As Android does, it starts the activity unless the caller itself is the one
     * the intent names (then false), and the start is recorded like any other, so
     * {@link Host#follow} launches it. Registered for every run in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class StartIfNeeded extends ShadowActivity {

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            ComponentName target = intent.getComponent();
            if (target == null) {
                ResolveInfo info = realActivity.getPackageManager().resolveActivity(intent, 0);
                target = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            if (target != null && target.getClassName().equals(realActivity.getClass().getName())) {
                return false;
            }
            realActivity.startActivityForResult(intent, requestCode, options);
            return true;
        }
    }

    /**
     * The app on an installation whose A/B visitor id is given (stored before the app starts), so
     * the test's variation, and with it the bottom navigation's tabs, is known. Used with
     * {@code @Config(application = ...)}.
     */
    public static class Visitor extends Application {
        private final String visitorId;

        protected Visitor(String visitorId) {
            this.visitorId = visitorId;
        }

        @Override
        public void onCreate() {
            getSharedPreferences("com.bridador.flagship", Context.MODE_PRIVATE).edit().putString("visitorId", visitorId).commit();
            super.onCreate();
        }
    }

    /** Visitor 0: the reference ("original") variation, the served tabs and no extra one. */
    public static class VisitorZero extends Visitor {
        public VisitorZero() {
            super("0");
        }
    }

    /** What the host (Android) does for the app here: start activities, run the looper, show. */
    public static final class Host {

        private Host() {
        }

        /**
         * A new app start is a new process. Robolectric keeps the classes of earlier tests, so
         * the static state this test's app would not have is cleared (call it before the test):
         * the event consumers the apps of earlier tests left on the (static) event bus, so they
         * neither answer nor open screens nor count events (their analytics contexts end as the
         * app's own end); whether a main screen runs; the TV programme's reducer; the file
         * provider's folders; the toast queue (a toast whose hiding the reset looper dropped
         * would hold back every later one); Firebase and its analytics (this app's own, as its
         * start makes them); the shortcut manager (one per process: this app's).
         */
        public static void newProcess() throws Exception {
            Set<?> consumers = ReflectionHelpers.getStaticField(EventBus.class, "consumers");
            List<Object> earlier = new ArrayList<>();
            synchronized (consumers) {
                for (Object consumer : consumers) {
                    if (ofAnEarlierRun(consumer)) {
                        earlier.add(consumer);
                    }
                }
            }
            for (Object consumer : earlier) {
                if (consumer instanceof AnalyticsContext) {
                    ((AnalyticsContext) consumer).destroy();
                }
            }
            synchronized (consumers) {
                consumers.removeAll(earlier);
            }
            ReflectionHelpers.setStaticField(BaseActivity.class, "isMainRunning", false);
            ReflectionHelpers.setStaticField(BeanConfig.class, "cachedTvpReducer", null);
            ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
            Object toasts = ReflectionHelpers.getStaticField(Toaster.class, "toastHolder");
            ReflectionHelpers.setField(toasts, "show", false);
            ((List<?>) ReflectionHelpers.getStaticField(toasts.getClass(), "queue")).clear();
            // Firebase: the app's start initialized it, but got that of the first app in this JVM
            // (Firebase Analytics follows that app's activities, and sees none of this one's)
            FirebaseApp.clearInstancesForTest();
            for (Field field : FirebaseAnalytics.class.getDeclaredFields()) {
                // its own singleton, and that of the measurement client it wraps
                Class<?> type = java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? FirebaseAnalytics.class : field.getType();
                for (Field singleton : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(singleton.getModifiers()) && singleton.getType() == type) {
                        ReflectionHelpers.setStaticField(singleton, null);
                    }
                }
            }
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
            FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
            for (Object tracker : Srf.Configuration.getAnalyticsContext().getTrackers()) {
                if (tracker instanceof ShortcutTracker) {
                    return;
                }
            }
            ReflectionHelpers.setStaticField(ShortcutManager.class, "instance", null);
            Method register = Application.class.getDeclaredMethod("registerShortcuts");
            register.setAccessible(true);
            register.invoke(RuntimeEnvironment.getApplication());
        }

        /**
         * Whether the consumer belongs to an app of an earlier test: the context it holds (itself,
         * its fragment's, its own or a field's) is an activity (none runs before a test) or
         * another Application.
         */
        private static boolean ofAnEarlierRun(Object consumer) {
            Object owner = consumer instanceof Context || consumer instanceof Fragment ? consumer
                    : consumer instanceof ContextAware ? ((ContextAware) consumer).getContext() : null;
            for (Class<?> type = consumer.getClass(); owner == null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())
                            && (Context.class.isAssignableFrom(field.getType()) || Fragment.class.isAssignableFrom(field.getType()))) {
                        owner = ReflectionHelpers.getField(consumer, field.getName());
                        if (owner != null) {
                            break;
                        }
                    }
                }
            }
            if (owner instanceof Activity || owner instanceof Fragment) {
                return true;
            }
            return owner instanceof Context && ((Context) owner).getApplicationContext() != RuntimeEnvironment.getApplication();
        }

        /** No network: the device reports none (and announces the change) and the servers can't be reached. */
        public static void goOffline() {
            StandInServer.get().goOffline();
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            shadowOf(connectivity).setDefaultNetworkActive(false);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        /** The network back: the device reports a connection (and announces the change) and the servers answer. */
        public static void goOnline() {
            StandInServer.get().install();
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(connectivity).setDefaultNetworkActive(true);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        /** Starts the launcher activity (uri null) or the one that takes the VIEW intent for uri. */
        public static Activity launch(Uri uri) throws Exception {
            String packageName = RuntimeEnvironment.getApplication().getPackageName();
            Intent intent = uri == null
                    ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName)
                    : new Intent(Intent.ACTION_VIEW, uri).setPackage(packageName);
            return follow(start(intent));
        }

        /** Creates, starts and resumes the activity the intent resolves to. */
        public static Activity start(Intent intent) throws Exception {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null && intent.getComponent() == null) {
                throw new IllegalArgumentException("no activity for " + intent);
            }
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info.activityInfo.name;
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        }

        /**
         * Delivers the broadcast to the receivers the manifest declares for it, as Android does
         * (Robolectric delivers only to receivers registered at run time). The caller runs the
         * looper as it needs.
         */
        public static void deliver(Intent intent) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            if (receivers.isEmpty()) {
                throw new AssertionError("no receiver in the manifest for " + intent);
            }
            for (ResolveInfo receiver : receivers) {
                ((android.content.BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(context, intent);
            }
        }

        /** A GET request of the web view for the URL (of its main frame, or of a resource in the page). */
        public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
            return new WebResourceRequest() {
                @Override
                public Uri getUrl() {
                    return Uri.parse(url);
                }

                @Override
                public boolean isForMainFrame() {
                    return mainFrame;
                }

                @Override
                public boolean isRedirect() {
                    return false;
                }

                @Override
                public boolean hasGesture() {
                    return gesture;
                }

                @Override
                public String getMethod() {
                    return "GET";
                }

                @Override
                public Map<String, String> getRequestHeaders() {
                    return java.util.Collections.emptyMap();
                }
            };
        }

        /** Runs the main looper until it has had nothing to do for a second (the app's background work posts back to it). */
        public static void idle() throws InterruptedException {
            for (int quiet = 0, round = 0; quiet < 50 && round < 1000; round++) {
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
                // the app's clock goes on as real time does
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                quiet = busy ? 0 : quiet + 1;
                Thread.sleep(20);
            }
        }

        /** Launches each activity the app asked for, as the host would, and returns the last. */
        public static Activity follow(Activity activity) throws Exception {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    || (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() == null
                        && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) == null) {
                    System.out.println("=== (outside the app) " + next);
                    continue;
                }
                activity = start(next);
            }
            return activity;
        }

        /** The texts a user sees, in screen order: text views, and the URL each web view was asked to load. */
        public static List<String> visibleTexts(Activity activity) {
            List<String> lines = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), lines);
            return lines;
        }

        private static void collect(View view, List<String> lines) {
            if (view instanceof WebView && view.getParent() instanceof View && ((View) view.getParent()).isShown()) {
                // a page shows once loaded, and nothing loads here: the URL it was asked for
                lines.add("[web] " + shadowOf((WebView) view).getLastLoadedUrl());
            }
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.toString().trim().length() > 0) {
                    lines.add(text.toString().trim());
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), lines);
                }
            }
        }

        /** Draws the activity's window into a PNG. */
        public static void screenshot(Activity activity, File png) throws IOException {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
