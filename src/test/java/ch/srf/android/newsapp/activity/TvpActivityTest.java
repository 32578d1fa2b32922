/*
 * Drives the TV programme screen end to end in Robolectric: it launches it from channel links or
 * the menu, checks its tabs, follows links inside channel pages, and checks the share chooser and
 * calendar insert intents it starts. Each test begins in a fresh app process and ends by restoring
 * the server and its routes, so an offline switch or a changed route cannot leak into the next
 * test. The helpers `current` and `detail` read the fragment manager to find the channel page
 * behind the selected tab and the show page in front. `showInfo` fetches the same show JSON the
 * app uses, so expected share and calendar values come from the server rather than being
 * hard-coded.
 */
package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Scanner;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.fragment.TvpFragment;
import ch.srf.android.newsapp.AppStart.VisitorZero;
import org.junit.Before;
import standin.server.ContentRoutes;
import standin.server.StandInServer;

/** J7: the TV programme, from a launcher shortcut's link, its tabs, a show's page, share and calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
public class TvpActivityTest {

    /**
     * Base URL of every programme page; a channel page is this plus "/sender/" and the channel id,
     * and the overview tab shows this URL itself.
     */
    private static final String PROGRAMME = "https://www.broadcaster.example/programm/tv/app";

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
        // Reinstalls the server after each test, since
        // `showPageWithoutItsInfoSharesNothingAndBackReturnsToTheChannel` takes the host offline
        // and does not restore it itself.
        StandInServer.get().install();
        ContentRoutes.reset();
    }

    @Test
    public void channelTabsAShowsPageSharesTheShowAndItsCalendarLinkOpensTheCalendarInsert() throws Exception {
        // the launcher shortcut of a channel sends the app's link with the channel's id
        Activity tvp = Host.launch(Uri.parse("srf425://tvpchannel?channel=srf-2"));
        assertEquals(TvpActivity.class, tvp.getClass());
        TabLayout tabs = tvp.findViewById(R.id.tvp_pager_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Übersicht", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Sender 1", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals("Sender 2", String.valueOf(tabs.getTabAt(2).getText()));
        assertEquals("Info", String.valueOf(tabs.getTabAt(3).getText()));
        // Index 2 is the "Sender 2" tab, because the overview takes index 0; the channel id from
        // the link picks the tab.
        assertEquals(2, tabs.getSelectedTabPosition());
        TvpFragment channel = current(tvp);
        assertEquals(PROGRAMME + "/sender/srf-2", channel.getUrl());
        assertTrue(Host.visibleTexts(tvp).contains("[web] " + PROGRAMME + "/sender/srf-2"));

        // a show of the channel's page: its page opens as the detail page
        String[] show = Device.linkIn(channel.getUrl(), null);
        // The first element of the pair from `Device.linkIn` is the link to tap; the second is the
        // show's title, which is later expected in the share subject and the calendar title.
        assertTrue(Device.tapLink(channel.getWebViewFacade().getWebView(), show[0]));
        Host.idle();
        TvpFragment detail = detail(tvp);
        // The tapped link carries the show page's address in its "url" query parameter, and the
        // detail fragment must load exactly that address.
        String showPage = Uri.parse(show[0]).getQueryParameter("url");
        assertEquals(showPage, detail.getUrl());
        assertTrue(Host.visibleTexts(tvp).contains("[web] " + showPage));

        // share: the show's data from the server in the system's chooser
        JsonObject info = showInfo(showPage.substring(showPage.lastIndexOf('/') + 1));
        // The pattern "xx" reads an offset with no colon, such as +0100; the parsed times are kept
        // as Dates so they can be compared with the share text and the calendar extras.
        Date start = Date.from(OffsetDateTime.parse(info.get("start").getAsString(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")).toInstant());
        Date end = Date.from(OffsetDateTime.parse(info.get("end").getAsString(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")).toInstant());
        Menu menu = ((Toolbar) tvp.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_btn_share).isVisible());
        menu.performIdentifierAction(R.id.menu_btn_share, 0);
        Host.idle();
        Intent chooser = Device.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("TV-Tipp: " + show[1], send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Both SimpleDateFormats use the JVM's default time zone, so the expected text shows the
        // start in the same zone the app formats it in.
        assertEquals("TV-Tipp: " + show[1] + ", am " + new SimpleDateFormat("dd.MM.yyyy").format(start)
                + " um " + new SimpleDateFormat("HH:mm").format(start) + " Uhr auf Sender 2\n" + showPage, send.getStringExtra(Intent.EXTRA_TEXT));

        // the show page's calendar link: the calendar's insert screen with the show
        String[] calendar = Device.linkIn(showPage, "Im Kalender");
        assertTrue(Device.tapLink(detail.getWebViewFacade().getWebView(), calendar[0]));
        Host.idle();
        Intent insert = Device.nextStarted();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(show[1], insert.getStringExtra(CalendarContract.Events.TITLE));
        // `getLongExtra` falls back to 0, so a missing begin or end extra cannot equal a real show
        // time and fails the check.
        assertEquals(start.getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(end.getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void channelLinkSelectsItsTabAnUnknownOneTheOverviewAndPageLinksToAChannelSwitchTabs() throws Exception {
        Activity tvp = Host.launch(Uri.parse("srf://tvpchannel?channel=srf-info"));
        // Index 3 is the "Info" tab, which the "srf-info" channel id selects.
        assertEquals(3, ((TabLayout) tvp.findViewById(R.id.tvp_pager_tabs)).getSelectedTabPosition());
        assertEquals(PROGRAMME + "/sender/srf-info", current(tvp).getUrl());

        tvp = Host.launch(Uri.parse("srf://tvpchannel?channel=sender-9"));
        TabLayout tabs = tvp.findViewById(R.id.tvp_pager_tabs);
        // A channel id with no tab falls back to the overview at index 0.
        assertEquals(0, tabs.getSelectedTabPosition());
        TvpFragment overview = current(tvp);
        assertEquals(PROGRAMME, overview.getUrl());

        // a tab tap shows that channel's page
        tabs.getTabAt(1).select();
        Host.idle();
        assertEquals(PROGRAMME + "/sender/srf-1", current(tvp).getUrl());

        // a link of a page to another tab's page switches to that tab, no show page opens
        tabs.getTabAt(0).select();
        Host.idle();
        // `Uri.encode` escapes the colon and slashes, so the whole channel URL travels as the
        // single "url" parameter of the app link.
        assertTrue(Device.tapLink(current(tvp).getWebViewFacade().getWebView(), "srf://webview?url=" + Uri.encode(PROGRAMME + "/sender/srf-2")));
        Host.idle();
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(PROGRAMME + "/sender/srf-2", current(tvp).getUrl());
        // A link to another tab's page only switches tabs; no show page is stacked on top.
        assertNull(detail(tvp));
    }

    @Test
    public void showPageWithoutItsInfoSharesNothingAndBackReturnsToTheChannel() throws Exception {
        // Opened through the app menu's "TV-Programm" item rather than a link, so no channel is
        // preselected.
        Activity tvp = MenuActivityTest.open(MenuActivityTest.openMenu(), "TV-Programm");
        TabLayout tabs = tvp.findViewById(R.id.tvp_pager_tabs);
        tabs.getTabAt(1).select();
        Host.idle();
        TvpFragment channel = current(tvp);
        String[] show = Device.linkIn(channel.getUrl(), null);

        // the show's info can't be had: the share action stays off
        Host.goOffline();
        Device.tapLink(channel.getWebViewFacade().getWebView(), show[0]);
        Host.idle();
        assertNotNull(detail(tvp));
        ((Toolbar) tvp.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_btn_share, 0);
        Host.idle();
        // No activity was started, so the share action produced no chooser.
        assertNull(Device.nextStartedOrNull());

        // back: the channel's page again
        tvp.onBackPressed();
        Host.idle();
        // Back with a show page in front closes that page and leaves the activity running.
        assertFalse(tvp.isFinishing());
        assertNull(detail(tvp));
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(Host.visibleTexts(tvp).contains("[web] " + PROGRAMME + "/sender/srf-1"));
    }

    /* the screen's parts */

    /** The page of the selected tab. */
    static TvpFragment current(Activity tvp) {
        // The selected tab and the pager's item must agree; when they differ the assertion fails
        // before any fragment is searched.
        int position = ((TabLayout) tvp.findViewById(R.id.tvp_pager_tabs)).getSelectedTabPosition();
        androidx.viewpager.widget.ViewPager pager = tvp.findViewById(R.id.tvp_pager);
        assertEquals(position, pager.getCurrentItem());
        for (Fragment fragment : ((FragmentActivity) tvp).getSupportFragmentManager().getFragments()) {
            // The first non-detail `TvpFragment` that reports itself current wins; when none does,
            // an AssertionError is thrown instead of returning null.
            if (fragment instanceof TvpFragment && !((TvpFragment) fragment).isDetailPage() && ((TvpFragment) fragment).isCurrent()) {
                return (TvpFragment) fragment;
            }
        }
        throw new AssertionError("no current page");
    }

    /** The show page in front, or null. */
    static TvpFragment detail(Activity tvp) {
        for (Fragment fragment : ((FragmentActivity) tvp).getSupportFragmentManager().getFragments()) {
            // Only a visible detail page counts, so a hidden one left in the fragment manager
            // after back yields null.
            if (fragment instanceof TvpFragment && ((TvpFragment) fragment).isDetailPage() && fragment.isVisible()) {
                return (TvpFragment) fragment;
            }
        }
        return null;
    }

    /** The show's info as the server gives it. */
    static JsonObject showInfo(String id) throws IOException {
        try (InputStream in = new URL("https://www.broadcaster.example/programm/tv/api/show/" + id).openStream()) {
            // The "\A" delimiter matches only at the start of input, so `next()` returns the whole
            // body as one token; on an empty body it throws NoSuchElementException.
            return JsonParser.parseString(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()).getAsJsonObject();
        }
    }
}
