/*
 * Tests WebViewFragment and its web layer through the app's article and imprint screens. Each test
 * starts a new app process, opens a screen and waits for its page, then calls the web view
 * client's callbacks directly (page start, error, finish, link override, request interception,
 * HTTP authentication) to check what the fragment loads, what its views show and what its
 * listeners hear. Heard turns listener callbacks into short strings so tests can compare them as
 * text, Login records the answer given to an authentication request, and drag moves the font size
 * seek bar with real touch events. The font size is also checked to carry over to the next article
 * opened.
 */
package ch.srf.android.component.fragment;

import static ch.srf.android.newsapp.activity.SettingsActivityTest.find;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.openMenu;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.pageLoaded;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.tapMenuEntry;
import static ch.srf.android.newsapp.activity.SettingsActivityTest.tapToolbarAction;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.R;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.fragment.webview.ConfigurationAdapter;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.UrlRewrite;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.activity.SettingsActivityTest;
import standin.server.StandInServer;

/**
 * The web layer's rules, through the app's web page screens: what the fragment asks its web view
 * to load, what its listeners hear of the load, the font size steps, the bundled resources and the
 * answers to HTTP authentication.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    private static final String ARTICLE_URL = "https://www.broadcaster.example/article/1646001/webview";
    /**
     * The web address is encoded into the url parameter, and the fragment is expected to load the
     * decoded address itself.
     */
    private static final String ARTICLE = "srf://article?id=1646001&url=" + Uri.encode(ARTICLE_URL);

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void startAfresh() throws Exception {
        Host.newProcess();
    }

    @Test
    public void thePageIsAskedForAndTheListenersHearOfItsLoadAndErrorsAndOfItsChildPages() throws Exception {
        Activity article = Host.launch(Uri.parse(ARTICLE));
        WebViewFragment fragment = fragmentOf(article);
        WebView webView = find(article, WebView.class);
        assertEquals(ARTICLE_URL, shadowOf(webView).getLastLoadedUrl());
        Heard heard = new Heard();
        // Added after the launch, so the listener only hears events from this point on.
        fragment.addActionListener(heard);

        pageLoaded(article);
        // Exactly one event: the success of the article's address.
        assertEquals(java.util.Arrays.asList("success " + ARTICLE_URL), heard.events);

        // the page fails: the listeners hear it, the offline notice replaces the page
        heard.events.clear();
        // The fragment is pointed at another article, then the client gets start, error -2 and
        // finish, the order in which a failed load reports them.
        fragment.setUrl("https://www.broadcaster.example/article/1646002/webview");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.broadcaster.example/article/1646002/webview", null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.broadcaster.example/article/1646002/webview");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.broadcaster.example/article/1646002/webview");
        Host.idle();
        assertTrue(heard.events.toString(), heard.events.contains("start https://www.broadcaster.example/article/1646002/webview"));
        assertTrue(heard.events.toString(), heard.events.contains("failed https://www.broadcaster.example/article/1646002/webview -2"));
        // On failure the web view is hidden and the offline notice with its retry button is shown
        // in its place.
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue(Host.visibleTexts(article).toString(), Host.visibleTexts(article).contains("Erneut versuchen"));
        // retry: the page is asked for again
        int reloads = shadowOf(webView).getReloadInvocations();
        article.findViewById(R.id.srflib_dialog_btn_1).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(shadowOf(webView).getReloadInvocations() > reloads);

        // a child page (an article link) hears the inheritable listeners, and takes their rewrite
        ConfigurationAdapter rewrite = new ConfigurationAdapter() {
            @Override
            public void onBuilderCreated(WebViewFragment child, WebViewFacade.Builder builder) {
                // The pattern captures the article number and {1} puts it into the new address, so
                // article 1646003 is loaded from the news address ending in 1646003; the
                // backslashes are doubled once for Java and once for JSON.
                builder.withUrlRewrite(new Gson().fromJson("{\"pattern\":\"https://www\\\\.broadcaster\\\\.example/article/(\\\\d+)/webview\","
                        + "\"url\":\"https://www.broadcaster.example/news/artikel/{1}\"}", UrlRewrite.class));
            }
        };
        fragment.addConfigurationListener(rewrite);
        heard.events.clear();
        // True: the link opens as a child page instead of loading in this web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.broadcaster.example/article/1646003/webview"));
        Host.idle();
        WebView child = null;
        // The child is any shown web view other than the original; if several are shown, the last
        // one found is kept.
        for (WebView each : SettingsActivityTest.findAll(article, WebView.class)) {
            if (each != webView && each.isShown()) {
                child = each;
            }
        }
        assertNotNull("no child page", child);
        assertEquals("https://www.broadcaster.example/news/artikel/1646003", shadowOf(child).getLastLoadedUrl());
        // The parent's action listener hears the child's load start, and the child loaded the
        // rewritten address.
        assertTrue(heard.events.toString(), heard.events.contains("start https://www.broadcaster.example/news/artikel/1646003"));
    }

    @Test
    public void theFontSizeStepsChangeTheZoomAndAreKeptForTheNextPages() throws Exception {
        Activity article = Host.launch(Uri.parse(ARTICLE));
        WebView webView = pageLoaded(article);
        // A page starts at a text zoom of 100 percent.
        assertEquals(100, webView.getSettings().getTextZoom());
        Heard heard = new Heard();
        fragmentOf(article).addActionListener(heard);

        assertTrue(tapToolbarAction(article, R.id.menu_btn_font_size));
        View panel = article.findViewById(R.id.srflib_fragment_webview_font_adjusting);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar steps = article.findViewById(R.id.srflib_fragment_webview_font_adjusting_seekbar);
        // The bar starts at step 3; the zooms seen here, 70 at step 0, 100 at step 3 and 120 at
        // step 5, fit 70 plus ten per step.
        assertEquals(3, steps.getProgress());
        drag(steps, 5);
        assertEquals(120, webView.getSettings().getTextZoom());
        // The listener gets both the step and the resulting zoom.
        assertTrue(heard.events.toString(), heard.events.contains("font 5 120"));
        drag(steps, 0);
        assertEquals(70, webView.getSettings().getTextZoom());
        tapToolbarAction(article, R.id.menu_btn_font_size);
        // A second tap on the same action hides the panel again.
        assertEquals(View.GONE, panel.getVisibility());

        // the next article starts with that size
        Activity next = Host.launch(Uri.parse("srf://article?id=1701006&url=" + Uri.encode("https://www.broadcaster.example/article/1701006/webview")));
        assertEquals(70, find(next, WebView.class).getSettings().getTextZoom());
        assertTrue(tapToolbarAction(next, R.id.menu_btn_font_size));
        // The new page starts at the last chosen zoom and its bar at the matching step 0.
        assertEquals(0, ((SeekBar) next.findViewById(R.id.srflib_fragment_webview_font_adjusting_seekbar)).getProgress());
    }

    @Test
    public void offlineTheBundledResourcesAreServedAndOnlyTestHostsGetTheLogin() throws Exception {
        Activity imprint = tapMenuEntry(openMenu(Host.launch(null)), "Impressum");
        WebView webView = pageLoaded(imprint);
        // Offline only after the page has loaded, so the interception below runs with no network.
        Host.goOffline();

        // The content-hash segment in the file name is dropped, so the request is answered from
        // the bundled asset of the plain name, with the CSS MIME type.
        WebResourceResponse css = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
                Host.request("https://www.broadcaster.example/static/webpack/article-webview.3f2a1c.css", false, false));
        assertNotNull(css);
        assertEquals("text/css", css.getMimeType());
        assertArrayEquals(asset(imprint, "var/storage/assets/webpack/article-webview.css"), bytes(css.getData()));
        WebResourceResponse script = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
                Host.request("https://www.broadcaster.example/static/webpack/article-webview.3f2a1c.js", false, false));
        assertArrayEquals(asset(imprint, "var/storage/assets/webpack/article-webview.js"), bytes(script.getData()));
        WebResourceResponse font = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
                Host.request("https://www.broadcaster.example/static/fonts/SRGSSRTypeText_W_Rg.a1.woff2", false, false));
        // Fonts follow the same rule and are served from the fonts folder of the bundled assets.
        assertArrayEquals(asset(imprint, "var/storage/assets/webpack/fonts/SRGSSRTypeText_W_Rg.woff2"), bytes(font.getData()));
        // the site icon is not fetched, anything else is left to the network
        WebResourceResponse icon = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, Host.request("https://www.broadcaster.example/favicon.ico", false, false));
        // The site icon gets an empty 404 answer, so it is never fetched; the image request below
        // gets null and is left to the network.
        assertEquals(404, icon.getStatusCode());
        assertEquals(0, bytes(icon.getData()).length);
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, Host.request("https://www.broadcaster.example/static/cms/images/480w/1646001.png", false, false)));

        // a login is given to the test CMS hosts only
        Login test = new Login();
        // Only the test CMS host gets the configured login; any other host is cancelled.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, test, "cms.test.example", "CMS");
        assertEquals("proceed YOUR_USERNAME YOUR_PASSWORD", test.answer);
        Login other = new Login();
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, other, "www.broadcaster.example", "CMS");
        assertEquals("cancel", other.answer);
    }

    /** A finger drags the seek bar's thumb to this step. */
    private static void drag(SeekBar bar, int step) throws Exception {
        // The thumb's x lies in the track between the paddings, at step/max of its width; for a
        // width of 340, paddings of 20 and a max of 6, step 3 gives 20 + 300 * 3 / 6 = 170.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * step / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        // One pixel more than the touch slop, so the first move counts as a drag and not as a tap.
        float slop = android.view.ViewConfiguration.get(bar.getContext()).getScaledTouchSlop() + 1;
        long down = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move goes left of x, or right when x is too close to the left edge, then the
        // finger comes back to x before lifting, so the bar ends at the wanted step.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x + (x > slop ? -slop : slop), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    private static WebViewFragment fragmentOf(Activity screen) {
        // The fragment is looked up in the screen's web view slot; the cast fails on a screen that
        // is not a FragmentActivity.
        return (WebViewFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.srflib_fragment_webview);
    }

    private static byte[] asset(Activity context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            byte[] data = bytes(in);
            // A missing or empty asset fails here, so an empty answer cannot pass the byte
            // comparison.
            assertTrue(path, data.length > 0);
            return data;
        }
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** What a fragment's action listener hears. */
    static class Heard extends ActionAdapter {
        /**
         * Events in the order the fragment reported them.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onPageLoadStart(TypedUri uri) {
            events.add("start " + uri);
        }

        @Override
        public void onPageLoadSuccess(TypedUri uri) {
            events.add("success " + uri);
        }

        @Override
        public void onPageLoadFailed(TypedUri uri, WebViewFacade.Error error) {
            // Written as failing address and error code, for example "failed <address> -2".
            events.add("failed " + error.getFailingUrl() + " " + error.getErrorCode());
        }

        @Override
        public void onFontSizeChanged(TypedUri uri, int relativeSize, int absoluteSize) {
            events.add("font " + relativeSize + " " + absoluteSize);
        }
    }

    /** The web view's question for a login, and the app's answer. */
    static class Login extends HttpAuthHandler {
        /**
         * Null until proceed or cancel is called; a later call replaces the answer.
         */
        String answer;

        @Override
        public void proceed(String username, String password) {
            answer = "proceed " + username + " " + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }
}
