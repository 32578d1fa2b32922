package ch.srf.android.component.fragment;

import static ch.srf.android.newsapp.activity.SettingsActivityTest.find;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.openMenu;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.openSettings;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.pageLoaded;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.tapMenuEntry;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.tapToolbarAction;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.toolbarActionShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ch.srf.android.R;
import ch.srf.android.core.util.DevMode;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.activity.SettingsActivity;
import ch.srf.android.newsapp.activity.SettingsActivityTest;
import standin.server.StandInServer;

/**
 * J23: the imprint's link to the libraries shows the libraries list in the page's place; seven taps
 * on the app icon there switch the developer mode, whose settings the toolbar then opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentAboutTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
        // Switched back in restoreSpinnerSelection, so later test classes do not inherit the real
        // selection.
        SettingsActivityTest.realSpinnerSelection(true);
    }

    @Before
    public void startAfresh() throws Exception {
        Host.newProcess();
    }

    @AfterClass
    public static void restoreSpinnerSelection() {
        SettingsActivityTest.realSpinnerSelection(false);
    }

    @Test
    public void theImprintLeadsToTheLibrariesWhereSevenTapsOpenTheDeveloperSettings() throws Exception {
        // Launches the main screen, opens its menu and taps the imprint entry, which stays on the
        // returned screen.
        Activity imprint = tapMenuEntry(openMenu(Host.launch(null)), "Impressum");
        View icon = openLibraries(imprint);
        List<String> texts = Host.visibleTexts(imprint);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("News", "6.5.1 (Build: 425)", "AboutLibraries")));
        // With the mode still off, the developer action is not offered beside the list.
        assertFalse(toolbarActionShown(imprint, R.id.menu_btn_dev_mode));

        // Seven taps from the mode's initial off state turn it on, as the toast confirms.
        tap(icon, 7);
        assertEquals("Entwicklermodus aktiviert", ShadowToast.getTextOfLatestToast());
        assertTrue(tapToolbarAction(imprint, R.id.menu_btn_dev_mode));
        Activity settings = Host.follow(imprint);
        assertTrue(settings instanceof SettingsActivity);
        RecyclerView list = find(settings, RecyclerView.class);
        // Sixteen entries with the mode on, against seven once it is off again at the end of the
        // second test; the two named developer entries are among them.
        assertEquals(16, list.getAdapter().getItemCount());
        SettingsActivityTest.control(list, "Umgebung");
        SettingsActivityTest.control(list, "TV-Programm-Host");
    }

    @Test
    public void onlySevenQuickTapsSwitchAndTheSettingsActionIsThereOnlyBesideTheLibraries() throws Exception {
        Activity imprint = tapMenuEntry(openMenu(Host.launch(null)), "Impressum");
        View icon = openLibraries(imprint);

        // six taps, a pause, six taps: the count starts again
        tap(icon, 6);
        // A 1300 ms pause restarts the count, so six taps, a pause and six more taps leave the
        // mode off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        tap(icon, 6);
        assertEquals(DevMode.Off, DevMode.get());
        // Paused again so that the seven taps start from a fresh count instead of adding to the
        // six before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        tap(icon, 7);
        assertEquals(DevMode.On, DevMode.get());

        // back on the imprint page the action is gone; the libraries again: there
        imprint.onBackPressed();
        Host.idle();
        assertFalse(toolbarActionShown(imprint, R.id.menu_btn_dev_mode));
        WebView page = find(imprint, WebView.class);
        // The link is followed directly again, since openLibraries also waits for the page to
        // load.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "srf://acknowledgement");
        Host.idle();
        assertTrue(imprint.findViewById(com.mikepenz.aboutlibraries.R.id.aboutIcon).isShown());
        assertTrue(toolbarActionShown(imprint, R.id.menu_btn_dev_mode));

        // seven more: off again, and the settings list no developer settings
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        // The icon is looked up afresh, because the list was rebuilt after going back.
        tap(imprint.findViewById(com.mikepenz.aboutlibraries.R.id.aboutIcon), 7);
        assertEquals("Entwicklermodus deaktiviert", ShadowToast.getTextOfLatestToast());
        assertEquals(DevMode.Off, DevMode.get());
        assertFalse(toolbarActionShown(imprint, R.id.menu_btn_dev_mode));
        // With the mode off, the settings list loses the developer entries.
        assertEquals(7, find(openSettings(imprint), RecyclerView.class).getAdapter().getItemCount());
    }

    /** Follows the page's link to the libraries; returns the app icon at the top of the list. */
    static View openLibraries(Activity screen) throws Exception {
        // The page has to be loaded before its client can follow the link.
        WebView page = pageLoaded(screen);
        // True means the app handles the link itself instead of the web view loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "srf://acknowledgement"));
        // the list is read in the background
        for (int wait = 0; wait < 200; wait++) {
            View icon = screen.findViewById(com.mikepenz.aboutlibraries.R.id.aboutIcon);
            if (icon != null && icon.isShown()) {
                // Idled once more so that work posted while the list was shown is done before the
                // caller taps.
                Host.idle();
                return icon;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no libraries list");
    }

    /**
     * The looper is idled only once, after all the clicks, so the clicks follow one another with
     * no main-loop time between them.
     */
    private static void tap(View view, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
        Host.idle();
    }
}
