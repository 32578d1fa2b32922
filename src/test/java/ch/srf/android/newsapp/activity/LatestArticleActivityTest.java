package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.newsapp.AppStart;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.util.SettingsUtil;
import org.junit.Before;
import standin.server.StandInServer;

/**
 * J14: where the latest articles show follows the A/B test's decision for the installation's
 * visitor (the decision server puts visitor N in variation N mod 100 / 20).
 */
@RunWith(RobolectricTestRunner.class)
public class LatestArticleActivityTest {

    private static final String LATEST = "https://www.broadcaster.example/news/neueste-artikel";

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /** Variation "landing-tab-second". */
    public static class Visitor25 extends AppStart.Visitor {
        public Visitor25() {
            super("100025");
        }
    }

    /** Variation "bottom-tab". */
    public static class Visitor70 extends AppStart.Visitor {
        public Visitor70() {
            super("100070");
        }
    }

    /**
     * The visitor's A/B decision is there: the app applied it (once the decision server answered)
     * and reported the variation to the server.
     */
    private static void decided(String visitorId, int variation) throws Exception {
        waitFor(() -> hitsSent(visitorId).contains("ACTIVATION") && SettingsUtil.getTransientSettings().has("abTestLatestArticles")
                && SettingsUtil.getTransientSettings().getAsInt("abTestLatestArticles") == variation);
    }

    /** The A/B hits of this visitor that reached the decision server, by their type or event action. */
    private static List<String> hitsSent(String visitorId) {
        List<String> hits = new ArrayList<>();
        for (StandInServer.Request request : StandInServer.get().received()) {
            if (request.host.equals("decision.abtest.example") && !request.path.endsWith("/campaigns")
                    && request.bodyText().contains("\"" + visitorId + "\"")) {
                for (com.google.gson.JsonElement hit : com.google.gson.JsonParser.parseString(request.bodyText()).getAsJsonObject().getAsJsonArray("hits")) {
                    String content = hit.toString();
                    hits.add(content.contains("TimeAtLatestArticles") ? "TimeAtLatestArticles"
                            : content.contains("LatestArticles") ? "LatestArticles" : hit.getAsJsonObject().get("type").getAsString());
                }
            }
        }
        return hits;
    }

    private static List<String> tabs(Activity activity, int id) {
        TabLayout layout = activity.findViewById(id);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < layout.getTabCount(); i++) {
            TabLayout.Tab tab = layout.getTabAt(i);
            CharSequence title = tab.getCustomView() instanceof TextView ? ((TextView) tab.getCustomView()).getText()
                    : tab.getText() != null ? tab.getText() : tab.getContentDescription();
            titles.add(String.valueOf(title));
        }
        return titles;
    }

    /**
     * J14: the bottom tab opens the latest articles page, which refreshes on pull; its A/B hits are
     * stored in the SDK's database while the server can't be reached, and sent with the next one.
     */
    @Test
    @Config(application = Visitor70.class)
    public void bottomTabShowsLatestArticles() throws Exception {
        decided("100070", 3);
        Activity main = Host.launch(null);
        assertEquals("Neueste", tabs(main, R.id.navigation).get(1));

        Activity latest = Reading.tapTab(main, "Neueste");

        assertTrue(latest.getClass().getName(), latest instanceof LatestArticleActivity);
        assertTrue(Host.visibleTexts(latest).toString(), Host.visibleTexts(latest).contains("[web] " + LATEST));
        WebView page = Reading.webView(latest);
        Reading.pageLoaded(page);

        // a page impression while the server can't be reached: kept in the database
        StandInServer.get().goOffline();
        Reading.pageView(page, "Neueste Artikel", LATEST);
        waitFor(() -> Reading.count("flagship.db", "hits", null, null) == 1);
        assertFalse(hitsSent("100070").contains("LatestArticles"));
        StandInServer.get().install();

        // pull to refresh: the page again, and its impression sends both
        SwipeRefreshLayout pull = latest.findViewById(R.id.srflib_fragment_webview_swiperefresh);
        assertTrue("pull-to-refresh enabled", pull.isEnabled());
        Reading.pullDown(pull);
        assertEquals(1, shadowOf(page).getReloadInvocations());
        Reading.pageLoaded(page);
        Reading.pageView(page, "Neueste Artikel", LATEST);
        waitFor(() -> Reading.count("flagship.db", "hits", null, null) == 0);
        List<String> hits = hitsSent("100070");
        assertEquals(hits.toString(), 2, hits.stream().filter("LatestArticles"::equals).count());
    }

    /** Variation "landing-tab-second": the home screen's second tab is the latest articles page. */
    @Test
    @Config(application = Visitor25.class)
    public void landingTabShowsLatestArticles() throws Exception {
        decided("100025", 1);
        Activity main = Host.launch(null);
        assertEquals("Newsticker", tabs(main, R.id.navigation).get(1));
        assertEquals("Neueste", tabs(main, R.id.news_pager_tabs).get(1));

        ((TabLayout) main.findViewById(R.id.news_pager_tabs)).getTabAt(1).select();
        Host.idle();

        assertTrue(Host.visibleTexts(main).toString(), Host.visibleTexts(main).contains("[web] " + LATEST));
        WebView page = Reading.webView(main, LATEST);
        Reading.pageLoaded(page);
        Reading.pageView(page, "Neueste Artikel", LATEST);
        waitFor(() -> hitsSent("100025").contains("LatestArticles"));
    }

    interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 10 && !condition.met(); i++) {
            Host.idle();
        }
        assertTrue("condition met in time", condition.met());
    }
}
