package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonPrimitive;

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

/** J11: the imprint from the menu; the server's page is kept, and shown when the server is down. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
public class ImprintActivityTest {

    /** The imprint page the stand-in serves (the address in the activity is the code's own, which the stand-in does not serve). */
    private static final String SERVED = "https://www.broadcaster.example/static/mobile/newsappconf/imprint/news.html";

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void end() {
        StandInServer.get().install();
        ContentRoutes.reset();
    }

    @Test
    public void imprintPageIsKeptAndShownFromTheCopyWhenTheServerIsDown() throws Exception {
        Activity menu = MenuActivityTest.openMenu();
        ImprintActivity imprint = (ImprintActivity) MenuActivityTest.open(menu, "Impressum");
        WebView web = webView(imprint);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/imprint/news.html"));
        assertEquals("Impressum", Host.visibleTexts(imprint).get(0));

        // the page loads; the app takes its html from the page
        String html = Device.page(SERVED);
        Device.pageLoaded(web, html);

        // the server down: the page fails, the copy shows
        Host.goOffline();
        Device.back(imprint, menu);
        imprint = (ImprintActivity) MenuActivityTest.open(menu, "Impressum");
        web = webView(imprint);
        Device.pageFailed(web);
        String shown = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.startsWith("<!DOCTYPE html><html lang=\"de\"><head>"));
        assertTrue(shown, shown.contains("<h2>Herausgeberin</h2><p>Rundfunkanstalt Beispiel<br>Medienstrasse 1<br>8000 Zürich<br>Schweiz</p>"));
    }

    @Test
    public void withoutACopyTheBundledImprintAndALaterPageReplacesTheCopy() throws Exception {
        // the server down and no copy yet: the imprint bundled with the app
        Host.goOffline();
        Activity menu = MenuActivityTest.openMenu();
        ImprintActivity imprint = (ImprintActivity) MenuActivityTest.open(menu, "Impressum");
        WebView web = webView(imprint);
        Device.pageFailed(web);
        assertEquals("file:///android_asset/imprint.html", shadowOf(web).getLastLoadedUrl());
        imprint.getAssets().open("imprint.html").close();
        // the bundled page loads: it is no page of the server, nothing is kept
        Device.pageLoaded(web, "<html><body>gebündelt</body></html>");
        Device.back(imprint, menu);
        imprint = (ImprintActivity) MenuActivityTest.open(menu, "Impressum");
        web = webView(imprint);
        Device.pageFailed(web);
        assertEquals("file:///android_asset/imprint.html", shadowOf(web).getLastLoadedUrl());

        // online: each page of the server replaces the copy
        StandInServer.get().install();
        Device.back(imprint, menu);
        imprint = (ImprintActivity) MenuActivityTest.open(menu, "Impressum");
        Device.pageLoaded(webView(imprint), "<html><body><p>Erste Fassung</p></body></html>");
        Device.back(imprint, menu);
        imprint = (ImprintActivity) MenuActivityTest.open(menu, "Impressum");
        Device.pageLoaded(webView(imprint), "<html><body><p>Zweite Fassung</p></body></html>");

        Host.goOffline();
        Device.back(imprint, menu);
        imprint = (ImprintActivity) MenuActivityTest.open(menu, "Impressum");
        web = webView(imprint);
        Device.pageFailed(web);
        assertEquals("<html><body><p>Zweite Fassung</p></body></html>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    static WebView webView(ImprintActivity imprint) {
        return imprint.getWebViewFragment().getWebViewFacade().getWebView();
    }
}
