package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import ch.srf.android.newsapp.AppStart.Host;
import org.junit.Before;
import standin.server.StandInServer;

/** J13: the search page of the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * The search page the tab loads; back from the results and reselecting the tab must both bring
     * the web view back to this URL.
     */
    private static final String SEARCH = "https://www.broadcaster.example/landingpage/17526015/webview";

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /** J13: the tab opens the search page; back from its results returns to it, then leaves. */
    @Test
    public void searchPageAndBack() throws Exception {
        Activity main = Host.launch(null);
        Activity search = Reading.tapTab(main, "Suche");

        assertTrue(search.getClass().getName(), search instanceof SearchActivity);
        assertTrue(Host.visibleTexts(search).toString(), Host.visibleTexts(search).contains("[web] " + SEARCH));
        WebView page = Reading.webView(search);
        Reading.pageLoaded(page);
        // Reports the page's URL under the fragment's own call id, so the screen knows which page
        // is showing before the user searches.
        Reading.pageProperties(search, SEARCH);

        // the user searches: the page goes to its results
        String results = "https://www.broadcaster.example/suche?q=wahlen";
        // False means the app didn't take the link, so tapLink made the web view load it itself.
        assertFalse("the web view shows the results itself", Reading.tapLink(page, results));
        Reading.pageLoaded(page);
        Reading.pageProperties(search, results);

        // The first back goes back within the web view, not out of the screen.
        search.onBackPressed();
        Host.idle();
        assertFalse(search.isFinishing());
        assertEquals(SEARCH, page.getUrl());
        // After going back the page reports itself again, as it would after reloading.
        Reading.pageLoaded(page);
        Reading.pageProperties(search, SEARCH);

        search.onBackPressed();
        Host.idle();
        assertTrue("back on the search page leaves it", search.isFinishing());
    }

    /** Tapping the search tab again on the results returns to the search page. */
    @Test
    public void reselectingTabReturnsToSearchPage() throws Exception {
        Activity main = Host.launch(null);
        Activity search = Reading.tapTab(main, "Suche");
        WebView page = Reading.webView(search);
        Reading.pageLoaded(page);
        String results = "https://www.broadcaster.example/suche?q=bundesrat";
        Reading.tapLink(page, results);
        Reading.pageLoaded(page);
        Reading.pageProperties(search, results);

        // Reselecting the tab yields the same screen, not a new one.
        assertEquals(search, Reading.tapTab(search, "Suche"));
        assertEquals(SEARCH, page.getUrl());
    }
}
