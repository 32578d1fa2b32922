/*
 * Drives the app's deep-link routing under Robolectric. Each test hands a link to the app in one
 * of two ways and checks which screen or side effect results. Host.launch opens the activity the
 * link leads to. Host.start starts a view intent, and the next started activity is then read from
 * the shadow application, as routed does. Pages come from StandInServer, and article and section
 * screens are checked by the URL their web page was given (loadedUrl). The next-started-activity
 * queue is read right after the one start it belongs to.
 */
package ch.srf.android.newsapp.route;

import static ch.srf.android.newsapp.activity.HomeScreenTest.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.media.activity.MediaPlayerActivity;
import ch.srf.android.media.activity.command.OpenMediaPlayer;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.ArticleActivity;
import ch.srf.android.newsapp.activity.BookmarkActivity;
import ch.srf.android.newsapp.activity.DeeplinkActivity;
import ch.srf.android.newsapp.activity.EyeWitnessActivity;
import ch.srf.android.newsapp.activity.MainActivity;
import ch.srf.android.newsapp.activity.MenuActivity;
import ch.srf.android.newsapp.activity.NewsTickerActivity;
import ch.srf.android.newsapp.activity.SearchActivity;
import ch.srf.android.newsapp.activity.TvpActivity;
import org.junit.Before;
import org.robolectric.annotation.Config;
import ch.srf.android.newsapp.AppStart.VisitorZero;
import standin.server.StandInServer;

/** J15: an app link opens its screen; legacy forms are rewritten; an unknown link opens the fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
public class DeeplinkTest {

    /**
     * Starts StandInServer once for the class, before any test launches a screen that loads a
     * page.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        // Runs before each test, so every test starts from what Host.newProcess sets up rather
        // than from the screens of the test before.
        Host.newProcess();
    }

    @Test
    public void appLinksOpenTheirScreens() throws Exception {
        // The current article form and the legacy item form must both open the article screen and
        // load the same webview URL, built from id 1701006.
        String article = "https://www.broadcaster.example/article/1701006/webview";
        for (String link : new String[]{"srf://article?id=1701006", "srf://item?id=1701006"}) {
            Activity screen = Host.launch(Uri.parse(link));
            assertEquals(link, ArticleActivity.class, screen.getClass());
            // The link is the assertion message, so a failure names which of the two forms broke.
            assertEquals(link, article, loadedUrl(page(screen)));
        }

        // a section of the home screen opens the home screen at its tab
        MainActivity main = (MainActivity) Host.launch(Uri.parse("srf://landingpage?id=1703"));
        assertEquals(3, ((TabLayout) main.findViewById(R.id.news_pager_tabs)).getSelectedTabPosition());
        assertEquals("https://www.broadcaster.example/landingpage/1703/webview", loadedUrl(main.getCurrentPageFragment()));
        main = (MainActivity) Host.launch(Uri.parse("srf://home"));
        assertEquals(0, ((TabLayout) main.findViewById(R.id.news_pager_tabs)).getSelectedTabPosition());

        // the screens the other links start (the second scheme too)
        assertEquals(MainActivity.class.getName(), routed("srf425://home"));
        assertEquals(MainActivity.class.getName(), routed("srf://menu?breadcrumb=home"));
        assertEquals(BookmarkActivity.class.getName(), routed("srf://menu?breadcrumb=bookmark"));
        assertEquals(NewsTickerActivity.class.getName(), routed("srf://menu?breadcrumb=newsticker"));
        assertEquals(SearchActivity.class.getName(), routed("srf://menu?breadcrumb=search"));
        // The breadcrumb value alone picks the screen: home, bookmark, newsticker, search and
        // moremenu each lead to a different activity.
        assertEquals(MenuActivity.class.getName(), routed("srf://menu?breadcrumb=moremenu"));
        assertEquals(TvpActivity.class.getName(), routed("srf://tvpchannel?channel=srf1"));
        assertEquals(EyeWitnessActivity.class.getName(), routed("srf://eyewitness"));
        // The German form augenzeuge routes to the same screen as eyewitness.
        assertEquals(EyeWitnessActivity.class.getName(), routed("srf://augenzeuge"));
    }

    @Test
    public void aSectionLinkTurnsTheOpenHomeScreenToItsTab() throws Exception {
        // A launch without a link opens the home screen; its tab count is kept to show that the
        // section link below adds no tab.
        MainActivity main = (MainActivity) Host.launch(null);
        TabLayout tabs = main.findViewById(R.id.news_pager_tabs);
        int pages = tabs.getTabCount();

        // With the home screen already open, the section link starts MainActivity again with
        // FLAG_ACTIVITY_REORDER_TO_FRONT, checked by masking the flags, instead of a second home
        // screen.
        Host.start(viewIntent("srf://landingpage?id=1704"));
        Intent toFront = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toFront.getComponent().getClassName());
        assertTrue((toFront.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // the host brings the open home screen to the front with the new intent
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, toFront);
        Host.idle();

        // The count is unchanged, so the tab was selected, not added; landing page 1704 is
        // expected at tab 6 with its own webview URL.
        assertEquals(pages, tabs.getTabCount());
        assertEquals(6, tabs.getSelectedTabPosition());
        assertEquals("https://www.broadcaster.example/landingpage/1704/webview", loadedUrl(main.getCurrentPageFragment()));
    }

    @Test
    public void mediaAndWebLinksAndTheirLegacyForms() throws Exception {
        // The current media form passes the URN as it is. The legacy mediaevent form gives only
        // video_id=abc and type=video, and must still reach the player with the same EXTRA_URN,
        // urn:srf:video:abc.
        for (String link : new String[]{"srf://media?urn=urn:srf:video:abc&type=video", "srf://mediaevent?video_id=abc&type=video"}) {
            Activity player = Host.launch(Uri.parse(link));
            assertEquals(link, MediaPlayerActivity.class, player.getClass());
            assertEquals(link, "urn:srf:video:abc", player.getIntent().getStringExtra(OpenMediaPlayer.EXTRA_URN));
        }

        // Registers an outside activity for https view intents before the web links are followed.
        installBrowser();
        for (String link : new String[]{"srf://webview?url=https%3A%2F%2Fexample.org%2Fpage", "srf://browser?url=https%3A%2F%2Fexample.org%2Fpage"}) {
            Host.start(viewIntent(link));
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(link, Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link, "https://example.org/page", browser.getDataString());
        }
    }

    @Test
    public void theBookmarkActionLinkStoresTheArticleWithoutAScreen() throws Exception {
        // The createbookmark link acts without a screen: article 1701006 gets one bookmark and
        // nothing is queued to start.
        Host.start(viewIntent("srf://createbookmark?articleId=1701006&notificationId=7"));
        assertEquals(1, BeanConfig.ormDatabaseBean.get(RuntimeEnvironment.getApplication()).getBookmarkCount("1701006"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unknownOrInvalidLinksOpenTheFallback() throws Exception {
        // no schema, no route, a schema's required value missing
        for (String link : new String[]{"srf://nonsense?id=1", "srf://sportevent?eventid=4", "srf://media?urn=urn:srf:video:abc"}) {
            // Compared with the media link in the earlier test, only type=video is missing here,
            // so that parameter is required. Each of these three links opens MainActivity instead.
            Activity screen = Host.launch(Uri.parse(link));
            assertEquals(link, MainActivity.class, screen.getClass());
        }
        // a menu link naming no screen of the app opens none
        Activity none = Host.launch(Uri.parse("srf://menu?breadcrumb=weather"));
        // A breadcrumb naming no screen, such as weather, leaves DeeplinkActivity itself as the
        // launched activity, already finishing.
        assertEquals(DeeplinkActivity.class, none.getClass());
        assertTrue(none.isFinishing());
    }

    /** The activity the app starts for the link (not started here). */
    private static String routed(String link) throws Exception {
        Host.start(viewIntent(link));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when the link started nothing, so a comparison with a class name then fails
        // as an assertion instead of a NullPointerException.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static Intent viewIntent(String link) {
        // setPackage limits resolution to this app's own activities, so its deep-link filter is
        // chosen even if another package registered the scheme.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The article page of an article screen. */
    private static AbstractFragment<?> page(Activity screen) {
        // Looks the fragment up by srflib_fragment_webview; the casts throw ClassCastException if
        // the screen is not a FragmentActivity or the fragment not an AbstractFragment.
        return (AbstractFragment<?>) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.srflib_fragment_webview);
    }

    /** A browser on the device: an activity outside the app that views web pages. */
    public static void installBrowser() {
        // Only the filter matters for resolution; addActivityIfNotPresent lets a second call in
        // the same process pass without adding the activity twice.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity resolves only to filters carrying CATEGORY_DEFAULT, so without
        // this line the web links would find no browser.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}
