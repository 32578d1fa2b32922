package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ch.srf.android.core.util.DevMode;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.util.SettingsUtil;
import standin.server.StandInServer;

/**
 * J9: the settings screen, reached from the "more" tab's menu: the list of the settings meant for
 * the user with their defaults, a switch stores its value and the app follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
        realSpinnerSelection(true);
    }

    @AfterClass
    public static void restoreSpinnerSelection() {
        realSpinnerSelection(false);
    }

    @Before
    public void startAfresh() throws Exception {
        Host.newProcess();
    }

    @Test
    public void fromTheMenuTheListShowsTheDefaultsAndASwitchIsStoredAndFollowed() throws Exception {
        Activity main = Host.launch(null);
        WebView home = pageLoaded(main);
        Activity settings = openSettings(main);

        List<String> texts = Host.visibleTexts(settings);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Einstellungen", "Mitteilungen", "Eilmeldungen",
                "Sport", "Abendüberblick", "Morgenüberblick", "Hintergrund", "Videos automatisch abspielen", "Nur im WLAN")));
        RecyclerView list = find(settings, RecyclerView.class);
        // the developer's and the app's own settings are not listed
        assertEquals(7, list.getAdapter().getItemCount());
        assertTrue(switchOf(list, "Sport").isChecked());
        assertTrue(switchOf(list, "Videos automatisch abspielen").isChecked());

        // autoplay everywhere, then off: the home page is told each time
        switchOf(list, "Nur im WLAN").performClick();
        Host.idle();
        assertTrue(shadowOf(home).getLastEvaluatedJavascript(), shadowOf(home).getLastEvaluatedJavascript().contains("setAutoplayEnabled(true)"));
        switchOf(list, "Videos automatisch abspielen").performClick();
        Host.idle();
        assertFalse(stored(settings, "autoplayEnabled").getBoolean());
        assertTrue(shadowOf(home).getLastEvaluatedJavascript(), shadowOf(home).getLastEvaluatedJavascript().contains("setAutoplayEnabled(false)"));
        // without autoplay there is no "only on wifi" to choose
        assertFalse(Host.visibleTexts(settings).toString(), Host.visibleTexts(settings).contains("Nur im WLAN"));

        // a push topic off: stored, and the push channel loses its tag
        switchOf(list, "Sport").performClick();
        Host.idle();
        assertFalse(stored(settings, "pushSportEnabled").getBoolean());
        Set<String> tags = RuntimeEnvironment.getApplication().getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE).getStringSet("tags", null);
        assertFalse(String.valueOf(tags), tags.contains("sport"));
        assertTrue(String.valueOf(tags), tags.contains("news"));

        // shown again from the menu: the stored values, not the defaults
        Activity reopened = openSettings(settings);
        RecyclerView again = find(reopened, RecyclerView.class);
        assertFalse(switchOf(again, "Sport").isChecked());
        assertFalse(switchOf(again, "Videos automatisch abspielen").isChecked());
        assertFalse(Host.visibleTexts(reopened).contains("Nur im WLAN"));
        assertTrue(switchOf(again, "Eilmeldungen").isChecked());
    }

    @Test
    @Config(shadows = WebViewDarkening.class, instrumentedPackages = "androidx.webkit")
    public void aNightModeSwitchOnThePhonesHomeScreenRestartsTheAppInDarkMode() throws Exception {
        Host.idle();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Host.idle();
        assertFalse(SettingsUtil.getTransientSettings().getAsBoolean("dark_mode"));

        RuntimeEnvironment.setQualifiers("+night");
        MainActivity before = home.get();
        home.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        Host.idle();

        // the screen took the change itself and restarted the app, which reports dark mode
        assertSame(before, home.get());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(SettingsUtil.getTransientSettings().getAsBoolean("dark_mode"));
    }

    @Test
    public void withNotificationsOffInTheSystemPushSwitchesShowOffAndOfferTheSystemSettings() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        Activity settings = openSettings(Host.launch(null));
        RecyclerView list = find(settings, RecyclerView.class);
        // the topics are on (defaults), but the system lets no notification through
        assertFalse(switchOf(list, "Eilmeldungen").isChecked());
        assertFalse(switchOf(list, "Sport").isChecked());
        // autoplay has nothing to do with it
        assertTrue(switchOf(list, "Videos automatisch abspielen").isChecked());

        switchOf(list, "Sport").performClick();
        Host.idle();
        // the choice is kept, the switch stays off, and the system settings are offered
        assertTrue(stored(settings, "pushSportEnabled").getBoolean());
        assertFalse(switchOf(list, "Sport").isChecked());
        TextView message = dialog().findViewById(android.R.id.message);
        assertEquals("Mitteilungen sind für diese App in den Systemeinstellungen ausgeschaltet. Möchten Sie sie dort einschalten?", message.getText().toString());
        Button open = ((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Einstellungen", open.getText().toString());
        open.performClick();
        Host.idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(settings.getPackageName(), next.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // the device turned while the offer shows: its button still opens the system settings
        ActivityController<SettingsActivity> turned = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup();
        Host.idle();
        switchOf(find(turned.get(), RecyclerView.class), "Sport").performClick();
        Host.idle();
        turned.recreate();
        Host.idle();
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void developerSettingsAreStoredAndFollowed() throws Exception {
        DevMode.store(DevMode.On);
        Activity settings = openSettings(Host.launch(null));
        RecyclerView list = find(settings, RecyclerView.class);
        assertEquals(16, list.getAdapter().getItemCount());

        // the environment: the TV programme comes from that environment's CMS host
        Spinner environment = control(list, "Umgebung");
        assertEquals("Prod", ((TextView) environment.getSelectedView()).getText().toString());
        environment.setSelection(1);
        Host.idle();
        assertTrue(stored(settings, "environment").getJson().toString(), stored(settings, "environment").getJson().getAsJsonObject().get("selected").getAsString().equals("Stage"));
        Activity tv = tapMenuEntry(openMenu(settings), "TV-Programm");
        assertTrue(Host.visibleTexts(tv).toString(), Host.visibleTexts(tv).contains("[web] https://www-stage.broadcaster.example/programm/tv/app"));

        // the TV programme's host, typed: stored once the typing stops, then the programme is there
        settings = tapMenuEntry(openMenu(tv), "Einstellungen");
        list = find(settings, RecyclerView.class);
        TextView host = control(list, "TV-Programm-Host");
        host.setText("https://www-t");
        host.setText("https://www-test.broadcaster.example");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertNull(stored(settings, "tvpHostOverride"));
        Host.idle();
        assertEquals("https://www-test.broadcaster.example", stored(settings, "tvpHostOverride").getString());
        tv = tapMenuEntry(openMenu(settings), "TV-Programm");
        assertTrue(Host.visibleTexts(tv).toString(), Host.visibleTexts(tv).contains("[web] https://www-test.broadcaster.example/programm/tv/app"));

        // a number: empty text is stored as 0
        settings = tapMenuEntry(openMenu(tv), "Einstellungen");
        list = find(settings, RecyclerView.class);
        TextView refresh = control(list, "Startseite neu laden nach");
        assertEquals("10", refresh.getText().toString());
        refresh.setText("25");
        Host.idle();
        assertEquals(Integer.valueOf(25), stored(settings, "landingpageAutoRefresh").getInteger());
        refresh.setText("");
        Host.idle();
        assertEquals(Integer.valueOf(0), stored(settings, "landingpageAutoRefresh").getInteger());
        // text that is no number is left unstored
        refresh.setText("abc");
        Host.idle();
        assertEquals(Integer.valueOf(0), stored(settings, "landingpageAutoRefresh").getInteger());

        // images off: a page opened afterwards loads none
        switchOf(list, "Bilder auf Übersichtsseiten anzeigen").performClick();
        Host.idle();
        assertFalse(stored(settings, "landingPageImagesEnabled").getBoolean());
        Activity article = Host.launch(android.net.Uri.parse("srf://article?id=1646001&url=https%3A%2F%2Fwww.broadcaster.example%2Farticle%2F1646001%2Fwebview"));
        assertTrue(find(article, WebView.class).getSettings().getBlockNetworkImage());
    }

    /* the user's ways, and what the host does for them (shared with the other tests of these jobs) */

    /** The settings: the "more" tab, then the menu's settings entry. */
    public static Activity openSettings(Activity screen) throws Exception {
        return tapMenuEntry(openMenu(screen), "Einstellungen");
    }

    /** Taps the bottom navigation's "more" tab of a screen; returns the menu screen. */
    public static Activity openMenu(Activity screen) throws Exception {
        TabLayout navigation = screen.findViewById(R.id.navigation);
        for (int i = 0; i < navigation.getTabCount(); i++) {
            if ("Mehr".contentEquals(navigation.getTabAt(i).getContentDescription())) {
                navigation.getTabAt(i).select();
                Host.idle();
                return Host.follow(screen);
            }
        }
        throw new AssertionError("no tab Mehr");
    }

    /** Taps the entry of the "more" menu with this title; returns the screen it opens. */
    public static Activity tapMenuEntry(Activity menu, String title) throws Exception {
        ListView list = menu.findViewById(R.id.fragment_menu_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.menu_item_title);
            if (text != null && title.contentEquals(text.getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Host.idle();
                return Host.follow(menu);
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Whether the screen's toolbar shows the action with this id. */
    public static boolean toolbarActionShown(Activity screen, int id) {
        android.view.MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    /** Taps the toolbar action with this id, if it is shown; false if it is not. */
    public static boolean tapToolbarAction(Activity screen, int id) throws Exception {
        if (!toolbarActionShown(screen, id)) {
            return false;
        }
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.idle();
        return true;
    }

    /** The page the screen shows finished loading, as its web view reports it to its client. */
    public static WebView pageLoaded(Activity screen) throws Exception {
        for (WebView webView : findAll(screen, WebView.class)) {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (webView.isShown() && url != null && !url.equals("about:blank")) {
                shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                Host.idle();
                return webView;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The control of the settings row with this label, scrolled to as a user would. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T control(RecyclerView list, String label) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.settings_item_label);
                if (text != null && label.contentEquals(text.getText())) {
                    return (T) list.getChildAt(i).findViewById(R.id.settings_item_control);
                }
            }
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no settings row " + label);
    }

    public static SwitchCompat switchOf(RecyclerView list, String label) {
        return control(list, label);
    }

    /** The stored row of a setting (null while none is stored). */
    public static Setting stored(Context context, String name) {
        return BeanConfig.ormDatabaseBean.get(context).getSetting(name);
    }

    public static <T extends View> T find(Activity activity, Class<T> type) {
        List<T> found = findAll(activity, type);
        assertFalse("no " + type.getSimpleName(), found.isEmpty());
        return found.get(0);
    }

    public static <T extends View> List<T> findAll(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static android.app.Dialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Android reports a spinner's selection once it is laid out, and not again for the same
     * position; Robolectric by default reports every setSelection at once.
     */
    public static void realSpinnerSelection(boolean real) {
        if (real) {
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
        } else {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /**
     * A phone whose web view can darken pages, which the app needs to follow the night mode
     * (Robolectric's web view reports no such feature); Android's own web settings take the value.
     */
    @Implements(className = "androidx.webkit.internal.WebViewFeatureInternal")
    public static class WebViewDarkening {
        @RealObject
        private Enum<?> feature;

        @Implementation
        public boolean isSupportedByFramework() {
            return "FORCE_DARK".equals(feature.name());
        }
    }
}
