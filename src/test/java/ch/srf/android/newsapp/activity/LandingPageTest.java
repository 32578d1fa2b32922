package ch.srf.android.newsapp.activity;

import static ch.srf.android.newsapp.activity.HomeScreenTest.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.analytics.AnalyticsTest;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.fragment.LpMenuFragment;
import org.junit.Before;
import org.robolectric.annotation.Config;
import ch.srf.android.newsapp.AppStart.VisitorZero;
import standin.server.StandInServer;

/** J2: section pages, as a single page, with their siblings as tabs, as a menu list, regional. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
public class LandingPageTest {

    /**
     * Each expected page URL is this base plus the page id plus "/webview"; for example, page 1732
     * gives CMS + "1732/webview".
     */
    private static final String CMS = "https://www.broadcaster.example/landingpage/";

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once before any test, and then shared by every test in the class.
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        // Runs before every test, so each test starts from the new process that Host sets up, not
        // from what an earlier test left behind.
        Host.newProcess();
    }

    @Test
    public void aMenuSectionListsItsPagesAndATapOpensThePageWithItsSiblingsAsTabs() throws Exception {
        // The breadcrumb link lands on the main screen with the menu fragment of the sport section
        // as its current page.
        MainActivity main = (MainActivity) Host.launch(Uri.parse("srf://menu?breadcrumb=news,sport"));
        assertTrue(main.getCurrentPageFragment() instanceof LpMenuFragment);
        ViewGroup list = main.findViewById(R.id.fragment_menu_lp_list_view);
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children of the list are read here, each by its title view.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.menu_item_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Fussball", "Eishockey", "Ski alpin", "Tennis"), rows);

        // Tapping row index 1 ("Eishockey") must open the page with tab 1 selected, so row order
        // and tab order match.
        list.getChildAt(1).performClick();
        Host.idle();
        // Host.follow returns the activity that the tap started; the cast fails if it is not a
        // landing page.
        LandingPageActivity page = (LandingPageActivity) Host.follow(main);
        assertEquals(LandingPageActivity.class, page.getClass());
        assertEquals("Sport", page.getTitle().toString());
        TabLayout tabs = page.findViewById(R.id.news_pager_tabs);
        assertTrue(tabs.isShown());
        assertEquals(Arrays.asList("Fussball", "Eishockey", "Ski alpin", "Tennis"), tabTitles(tabs));
        assertEquals(1, tabs.getSelectedTabPosition());
        // The ids asserted here rise with the tab position: 1732 at tab 1 and 1734 at tab 3.
        assertEquals(CMS + "1732/webview", loadedUrl(page.getCurrentPageFragment()));

        // the other tabs are the sibling pages
        tabs.getTabAt(3).select();
        // The fragment change after the tab select has to run before the loaded URL is read.
        Host.idle();
        assertEquals(CMS + "1734/webview", loadedUrl(page.getCurrentPageFragment()));
    }

    @Test
    public void onlyPagesOfAMenuSectionGetTabsOthersOpenAlone() throws Exception {
        // a page of the menu section: its siblings as tabs
        Activity sport = Host.launch(Uri.parse("srf://landingpage?id=1733"));
        assertEquals(LandingPageActivity.class, sport.getClass());
        // A page link on its own (id 1733) still gets the four sibling tabs, the same as a tap
        // from the menu.
        assertEquals(4, ((TabLayout) sport.findViewById(R.id.news_pager_tabs)).getTabCount());
        assertTrue(sport.findViewById(R.id.news_pager_tabs).isShown());
        assertEquals(CMS + "1733/webview", loadedUrl(((LandingPageActivity) sport).getCurrentPageFragment()));

        // a region of the regional section ("select") and a page no section names: one page, no tabs
        for (String id : new String[]{"1724", "9999"}) {
            // 1724 is the page that the regional test's region 3 loads; 9999 is named by no
            // section. Both must open alone.
            LandingPageActivity single = (LandingPageActivity) Host.launch(Uri.parse("srf://landingpage?id=" + id));
            assertEquals(LandingPageActivity.class, single.getClass());
            assertFalse(single.hasNavigation());
            assertFalse(single.findViewById(R.id.news_pager_tabs).isShown());
            assertEquals(CMS + id + "/webview", loadedUrl(single.getCurrentPageFragment()));
        }
    }

    @Test
    public void theRegionalPageLoadsTheChosenRegionAndKeepsTheChoice() throws Exception {
        MainActivity main = (MainActivity) Host.launch(Uri.parse("srf://menu?breadcrumb=news,regional"));
        Spinner spinner = main.getCurrentPageFragment().getView().findViewById(R.id.fragment_regional_region_spinner);
        // The spinner offers seven regions.
        assertEquals(7, spinner.getCount());

        // Choosing position 3 loads page 1724 and stores the region id "region-graubuenden".
        spinner.setSelection(3);
        Host.idle();
        assertEquals(CMS + "1724/webview", loadedUrl(main.getCurrentPageFragment()));
        assertEquals("region-graubuenden", storedRegion());
        // the next page view is counted under the chosen region
        AnalyticsTest.pagesLoaded(main, "Graubünden");
        // Lets the page view be recorded before the last event is read.
        Host.idle();
        AnalyticsEvent<?> pageView = Srf.Configuration.getAnalyticsContext().getLastPageViewEvent(AnalyticsEvent.TARGET_TAG_COMMANDER);
        // The message shows the levels that were actually sent if the region name is missing.
        assertTrue(Arrays.toString(pageView.getLevels()), Arrays.asList(pageView.getLevels()).contains("Graubünden"));

        // the next regional page starts at the stored region
        MainActivity again = (MainActivity) Host.launch(Uri.parse("srf://menu?breadcrumb=news,regional"));
        // A new launch reads the stored setting, so the spinner starts at position 3 again without
        // any user choice.
        Spinner next = again.getCurrentPageFragment().getView().findViewById(R.id.fragment_regional_region_spinner);
        assertEquals(3, next.getSelectedItemPosition());
        assertEquals("Graubünden", ((TextView) next.getSelectedView().findViewById(R.id.regional_landing_page_spinner_item_name)).getText().toString());
    }

    private static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Expects each tab's custom view to be a TextView; the cast fails for a tab without
            // one.
            titles.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        return titles;
    }

    private static String storedRegion() {
        // Reads the region setting from the database for the test application, the same store the
        // spinner choice is written to.
        return BeanConfig.ormDatabaseBean.get(RuntimeEnvironment.getApplication()).getSetting("regionalTeaserRegionId").getString();
    }
}
