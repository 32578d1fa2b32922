/*
 * Checks that a mailto link in a web page becomes a mail chooser. The test loads a page with
 * SettingsActivityTest's helpers and calls its WebViewClient's shouldOverrideUrlLoading with a
 * link. It then reads the intent the app starts from the shadow application. The first test checks
 * the whole mail; the second shows that only the address is taken from the link and that a web
 * link starts neither chooser nor send.
 */
package ch.srf.android.newsapp.web;

import static ch.srf.android.newsapp.activity.SettingsActivityTest.openMenu;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.pageLoaded;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.tapMenuEntry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.activity.SettingsActivityTest;
import standin.server.StandInServer;

/** J21: a mail link in a page opens a mail to that address, with the app's subject and the device's data. */
@RunWith(RobolectricTestRunner.class)
public class SupportMailUriActionHandlerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void startAfresh() throws Exception {
        Host.newProcess();
    }

    @Test
    public void theImprintsMailLinkOpensAMailWithTheDeviceData() throws Exception {
        // Opens the menu from the home screen and taps the Impressum entry, whose page is then
        // loaded.
        Activity imprint = tapMenuEntry(openMenu(Host.launch(null)), "Impressum");
        WebView page = pageLoaded(imprint);

        // True means the client took the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:app@broadcaster.example"));
        Host.idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("E-Mail senden mit", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the mail; EXTRA_INTENT holds the send intent it offers.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"app@broadcaster.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback zur News-App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Ihre Nachricht an uns:\n"));
        // The device and platform lines come from the runtime the test runs on, here robolectric
        // robolectric and Android 15 (API 35), so they follow the configured SDK.
        assertTrue(body, body.contains("--- Angaben zum Gerät ---\nGerät: robolectric robolectric\nAndroid: 15 (API 35)\n"));
        // Version name and version code of the app under test, in the form name (code).
        assertTrue(body, body.contains("App-Version: 6.5.1 (425)\n"));
    }

    @Test
    public void onlyTheAddressIsTakenFromAMailLinkInAnyPageAndOtherLinksAreNoMail() throws Exception {
        Activity article = Host.launch(Uri.parse("srf://article?id=1646001&url=https%3A%2F%2Fwww.broadcaster.example%2Farticle%2F1646001%2Fwebview"));
        WebView page = pageLoaded(article);

        // The link carries subject, body and cc. The mail keeps only the address before the query,
        // uses the app's own subject and has a body without the link's text Lieber Leser.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:leser@broadcaster.example?subject=Hallo&body=Lieber%20Leser&cc=x@broadcaster.example"));
        Host.idle();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"leser@broadcaster.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback zur News-App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Lieber Leser"));

        // a web link is no mail
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.broadcaster.example/news/neueste-artikel");
        Host.idle();
        // Drains every queued start and fails on any chooser or send; the loop ends when the queue
        // gives null.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(next.toString(), Intent.ACTION_CHOOSER.equals(next.getAction()) || Intent.ACTION_SEND.equals(next.getAction()));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
