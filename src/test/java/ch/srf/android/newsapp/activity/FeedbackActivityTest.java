/*
 * Each test opens the feedback screen through MenuActivityTest's menu helpers in a fresh app
 * process. It checks the address the screen's web view was last asked to load: the form path, plus
 * query parameters built from the device's Build values and the app's version.
 */
package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.AppStart.VisitorZero;
import org.junit.Before;
import standin.server.ContentRoutes;
import standin.server.StandInServer;

/** J10: the feedback form from the menu, with the device's parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
public class FeedbackActivityTest {

    /**
     * The server is started once for the whole class; every test then talks to that same instance.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /**
     * After each test, install and ContentRoutes.reset undo route changes on the shared server
     * before the next test runs.
     */
    @After
    public void end() {
        StandInServer.get().install();
        ContentRoutes.reset();
    }

    @Test
    public void feedbackFormCarriesTheDevicesParameters() throws Exception {
        Activity menu = MenuActivityTest.openMenu();
        FeedbackActivity feedback = (FeedbackActivity) MenuActivityTest.open(menu, "Feedback");
        assertEquals("Feedback", Host.visibleTexts(feedback).get(0));
        // The web view fetches nothing under Robolectric, so its shadow's last loaded URL is the
        // only record of which form was asked for.
        String url = shadowOf(feedback.getWebViewFragment().getWebViewFacade().getWebView()).getLastLoadedUrl();
        Uri form = Uri.parse(url);
        assertEquals("/to/OsR2Iw", form.getPath());
        assertEquals("android", form.getQueryParameter("platform"));
        assertEquals(Build.VERSION.RELEASE, form.getQueryParameter("version"));
        assertEquals("phone", form.getQueryParameter("type"));
        // Brand and model are joined as "brand (Model: model)", so a brand "Beispiel" with model
        // "X1" gives "Beispiel (Model: X1)".
        assertEquals(Build.BRAND + " (Model: " + Build.MODEL + ")", form.getQueryParameter("model"));
        assertEquals("6.5.1 (Build: 425)", form.getQueryParameter("app"));
        // Only the presence of referrer and cid is checked, not their values.
        assertTrue(form.getQueryParameterNames().containsAll(java.util.Arrays.asList("referrer", "cid")));
    }
}
