/*
 * These tests launch the main activity in a fresh process and compare its tab strip with the menu
 * of the served app configuration, which is read straight from the server's data. The first test
 * selects each tab in turn, checks the page it shows, then checks the bottom navigation. The
 * second goes offline and checks that the offline banner shows over tabs built from the stored
 * configuration. servedMenu and loadedUrl are public so the section-screen tests can reuse them.
 */
package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.fragment.LpMenuFragment;
import org.junit.Before;
import org.robolectric.annotation.Config;
import ch.srf.android.newsapp.AppStart.VisitorZero;
import standin.server.StandInServer;

/** J1: the launcher opens the home screen built from the served app configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
public class HomeScreenTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void launcherShowsOneTabPerServedNavItemEachLoadingItsPageAndTheBottomNavigation() throws Exception {
        // the app's start (stored settings, A/B decision) is done
        Host.idle();
        // The request count is taken before launching, so the subList below only sees requests
        // made by the launch itself.
        int before = StandInServer.get().received().size();
        MainActivity activity = (MainActivity) Host.launch(null);

        // the app configuration of this version and environment was asked for
        boolean asked = false;
        // The |= keeps asked true once any later request matches both host and path, so the order
        // of requests does not matter.
        for (StandInServer.Request request : StandInServer.get().received().subList(before, StandInServer.get().received().size())) {
            asked |= request.host.equals("www.broadcaster.example")
                    && request.path.equals("/static/mobile/newsappconf/app_config_prod_6_5.json");
        }
        assertTrue(asked);

        // the tab strip takes the toolbar's place
        TabLayout tabs = activity.findViewById(R.id.news_pager_tabs);
        // Both lookups must give the very same view: the tab container is what the activity
        // returns as its toolbar.
        assertSame(activity.findViewById(R.id.news_pager_tab_container), activity.getToolbar());
        assertTrue(tabs.isShown());

        JsonArray menu = servedMenu();
        // There is exactly one tab per menu item, so tab i is compared with item i.
        assertEquals(menu.size(), tabs.getTabCount());
        for (int i = 0; i < menu.size(); i++) {
            JsonObject item = menu.get(i).getAsJsonObject();
            TextView tab = (TextView) tabs.getTabAt(i).getCustomView();
            // The first tab has empty text and a left compound drawable, and the item's title is
            // carried only as its content description.
            if (i == 0) {
                // the first tab is the logo
                assertEquals("", tab.getText().toString());
                assertNotNull(tab.getCompoundDrawables()[0]);
                assertEquals(item.get("title").getAsString(), tab.getContentDescription().toString());
            } else {
                assertEquals(item.get("title").getAsString(), tab.getText().toString());
            }

            // Idling after select lets the selected page fragment be created before
            // getCurrentPageFragment reads it.
            tabs.getTabAt(i).select();
            Host.idle();
            AbstractFragment<?> page = activity.getCurrentPageFragment();
            // An item without "presentation" counts as "default". A "menu" item must give an
            // LpMenuFragment and has no URL to check. Every other item must load its own url, and
            // only "select" adds the region spinner.
            String presentation = item.has("presentation") ? item.get("presentation").getAsString() : "default";
            if ("menu".equals(presentation)) {
                assertTrue(page instanceof LpMenuFragment);
            } else {
                assertEquals(item.get("url").getAsString(), loadedUrl(page));
                // the regional page has its region spinner above the page
                assertEquals("select".equals(presentation), page.getView().findViewById(R.id.fragment_regional_region_spinner) != null);
            }
        }

        TabLayout navigation = activity.findViewById(R.id.navigation);
        assertTrue(navigation.isShown());
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < navigation.getTabCount(); i++) {
            entries.add(String.valueOf(navigation.getTabAt(i).getContentDescription()));
        }
        // The five bottom entries are compared in order, by their content descriptions.
        assertEquals(Arrays.asList("News", "Newsticker", "Lesezeichen", "Suche", "Mehr"), entries);
    }

    @Test
    public void withoutNetworkTheOfflineBannerShowsOverTheTabsOfTheStoredConfiguration() throws Exception {
        // the app's start has fetched and stored the configuration
        Host.idle();
        // Going offline only after the start has idled means the configuration was fetched and
        // stored while online.
        Host.goOffline();
        Activity activity = Host.launch(null);

        TextView banner = activity.findViewById(R.id.layout_error_message);
        assertTrue(banner.isShown());
        assertEquals("Keine Internetverbindung", banner.getText().toString());
        // The tab count still equals the served menu size offline, which shows the stored
        // configuration is used.
        assertEquals(servedMenu().size(), ((TabLayout) activity.findViewById(R.id.news_pager_tabs)).getTabCount());
        assertTrue(activity.findViewById(R.id.news_pager_tabs).isShown());
        assertTrue(activity.findViewById(R.id.navigation).isShown());

        // Going back online and idling must hide the banner again.
        Host.goOnline();
        Host.idle();
        assertFalse(banner.isShown());
    }

    /* helpers for the tests of the home and section screens */

    /** The nav items of the served app configuration. */
    public static JsonArray servedMenu() throws IOException {
        // The "menu" array of content/app_config.json in the server's data, the same file the app
        // is served.
        return JsonParser.parseString(StandInServer.data("content/app_config.json")).getAsJsonObject().getAsJsonArray("menu");
    }

    /** The URL the page's web view was asked to load last, or null when it is no web page. */
    public static String loadedUrl(AbstractFragment<?> page) {
        // Gives null for fragments that are not WebViewFragment, for example LpMenuFragment, and
        // for web fragments whose facade is not set up yet.
        if (!(page instanceof WebViewFragment) || ((WebViewFragment) page).getWebViewFacade() == null) {
            return null;
        }
        return shadowOf(((WebViewFragment) page).getWebViewFacade().getWebView()).getLastLoadedUrl();
    }
}
