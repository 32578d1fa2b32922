/*
 * Checks the update prompt the app shows when the served configuration sets a minimum version
 * above the app's own. The served minimum and whether "later" is offered are set per test through
 * `ContentRoutes.setUpdate`. With "later" offered, dismissing the prompt lets the home screen
 * initialize, and the prompt stays away for the rest of the process. Without it, the only button
 * opens the store page and the home screen stays uninitialized. The last test pins the
 * number-by-number version comparison behind the decision.
 */
package ch.srf.android.newsapp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.MainActivity;
import ch.srf.android.newsapp.route.DeeplinkTest;
import org.junit.Before;
import standin.server.ContentRoutes;
import standin.server.StandInServer;

/** J24: the update prompt that the app configuration asks for. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void restoreServedConfig() {
        // Puts the served configuration back, since every test except the comparison test changes
        // the update route.
        ContentRoutes.reset();
    }

    @Test
    public void aMinimumVersionAboveTheAppsHoldsTheHomeScreenUntilLater() throws Exception {
        // Minimum "9.0" lies above the app's version; `true` lets the prompt offer a "later"
        // button, which the next test turns off.
        ContentRoutes.setUpdate("9.0", true);
        MainActivity main = (MainActivity) Host.launch(null);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Eine neue Version der App steht bereit. Bitte aktualisieren Sie die App, um alle Funktionen weiterhin nutzen zu können.",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Aktualisieren", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // the home screen waits behind the prompt
        assertFalse(main.isInitialized());
        // The news tabs are not inflated yet, so the lookup returns null rather than a hidden
        // view.
        assertNull(main.findViewById(R.id.news_pager_tabs));

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(prompt.isShowing());
        assertTrue(main.isInitialized());
        assertTrue(main.findViewById(R.id.news_pager_tabs).isShown());

        // after "later" the prompt does not come again while the app runs
        Dialog shown = ShadowDialog.getLatestDialog();
        MainActivity next = (MainActivity) Host.launch(null);
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(next.isInitialized());
    }

    @Test
    public void withoutLaterTheOnlyWayOnIsTheStorePage() throws Exception {
        DeeplinkTest.installBrowser();
        ContentRoutes.setUpdate("9.0", false);
        MainActivity main = (MainActivity) Host.launch(null);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        Button later = prompt.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Depending on how the dialog is built, the negative button is either never created or not
        // shown; both count as no "later".
        assertTrue(later == null || !later.isShown());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=ch.srf.mobile", store.getDataString());
        // Tapping update opens the store but does not release the home screen.
        assertFalse(main.isInitialized());
    }

    @Test
    public void noPromptAtTheMinimumVersion() throws Exception {
        // A minimum equal to the app's version compares as 0 and shows no prompt.
        ContentRoutes.setUpdate("6.5.1", false);
        MainActivity main = (MainActivity) Host.launch(null);
        assertTrue(main.isInitialized());
        assertTrue(main.findViewById(R.id.news_pager_tabs).isShown());
    }

    @Test
    public void versionsCompareByNumberPartByPart() {
        // Parts compare as numbers: 10 > 9, whereas the strings "6.10" and "6.9" would sort the
        // other way.
        assertTrue(RemoteConfigurator.compareVersions("6.10", "6.9") > 0);
        assertTrue(RemoteConfigurator.compareVersions("6.5.1", "9.0") < 0);
        // A missing part counts as 0, so "6.5" equals "6.5.0"; by the same rule, "6.5.1" beats
        // "6.5" because 1 > 0.
        assertEquals(0, RemoteConfigurator.compareVersions("6.5", "6.5.0"));
        // A "-beta" suffix is ignored, so "6.5.1-beta" compares like "6.5.1".
        assertEquals(0, RemoteConfigurator.compareVersions("6.5.1-beta", "6.5.1"));
        assertTrue(RemoteConfigurator.compareVersions("6.5.1", "6.5") > 0);
    }
}
