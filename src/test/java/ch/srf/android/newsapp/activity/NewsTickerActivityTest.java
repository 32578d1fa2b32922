/*
 * Robolectric tests of the news ticker screen, opened from the bottom navigation or a menu link:
 * its headline list, expanding a headline, the timed poll for new items, and the offline case.
 * Time moves by idling the main looper one minute at a time, and Host.idle finishes the app's work
 * after each step. Extra server items come from ContentRoutes. Requests are counted by path
 * through Device, from a snapshot taken first. After each test the server and routes are put back,
 * so added items and offline state do not reach the next test.
 */
package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.AppStart.VisitorZero;
import org.junit.Before;
import standin.server.ContentRoutes;
import standin.server.StandInServer;

/** J6: the news ticker, from the bottom navigation or a link; its poll for new items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
public class NewsTickerActivityTest {

    /**
     * The first headline in the server's list; its text is shown expanded when the ticker opens.
     */
    private static final String FIRST = "Stau vor dem Tunnel in beiden Richtungen";
    private static final String FIRST_TEXT = "Wegen eines Unfalls staut sich der Verkehr vor dem Tunnel auf mehreren Kilometern. "
            + "Die Polizei empfiehlt, die Strecke grossräumig zu umfahren.";
    /**
     * The third headline; its text stays hidden until its row is tapped.
     */
    private static final String THIRD = "Leitzins bleibt unverändert";
    private static final String THIRD_TEXT = "Die Nationalbank belässt den Leitzins auf dem bisherigen Stand. "
            + "Sie beobachtet die Teuerung weiterhin genau.";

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
        // Puts the server back after tests that took it offline.
        StandInServer.get().install();
        // Removes the items that addNewsTickerItem added, so the next test sees six headlines
        // again.
        ContentRoutes.reset();
    }

    @Test
    public void tickerListsTheServersItemsFirstExpandedTapTogglesAndThePollOffersTheUpdate() throws Exception {
        // The null link opens the home screen, where tab index 1 of the bottom navigation leads to
        // the ticker.
        Activity main = Host.launch(null);
        ((TabLayout) main.findViewById(R.id.navigation)).getTabAt(1).select();
        Host.idle();
        Activity ticker = Host.follow(main);
        assertEquals(NewsTickerActivity.class, ticker.getClass());

        List<String> texts = Host.visibleTexts(ticker);
        assertEquals("Newsticker", texts.get(0));
        assertEquals(FIRST, titles(ticker).get(0));
        // The first load shows the server's six items.
        assertEquals(6, titles(ticker).size());
        assertTrue(texts.contains(FIRST_TEXT));
        assertFalse(texts.contains(THIRD_TEXT));

        // a tap expands a headline (and folds the other), a second tap folds it again
        tap(ticker, THIRD);
        assertTrue(Host.visibleTexts(ticker).contains(THIRD_TEXT));
        // Only one headline is open at a time: opening the third one folds the first.
        assertFalse(Host.visibleTexts(ticker).contains(FIRST_TEXT));
        tap(ticker, THIRD);
        assertFalse(Host.visibleTexts(ticker).contains(THIRD_TEXT));

        // the server gains an item: the next poll (a minute later) offers it
        ContentRoutes.addNewsTickerItem("Zug bei Einfahrt entgleist", "<p>Niemand wurde verletzt.</p>", "Schweiz");
        TextView update = ticker.findViewById(R.id.news_ticker_detail_update_button);
        // The button is hidden but keeps its space (INVISIBLE, not GONE) until a poll finds
        // something new.
        assertEquals(View.INVISIBLE, update.getVisibility());
        // Runs the tasks due within the next minute, which includes the poll; Host.idle then lets
        // its request and the list comparison finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.idle();
        assertEquals(View.VISIBLE, update.getVisibility());
        assertTrue(Host.visibleTexts(ticker).contains("Neue Meldungen"));

        update.performClick();
        Host.idle();
        List<String> titles = titles(ticker);
        assertEquals("Zug bei Einfahrt entgleist", titles.get(0));
        assertEquals(FIRST, titles.get(1));
        // Taking the offer puts the new item above the old ones: 6 + 1 = 7 headlines.
        assertEquals(7, titles.size());
    }

    @Test
    public void pollRunsEveryMinuteUntilItOffersAnUpdateAndAgainAfterTheUpdateIsTaken() throws Exception {
        Activity ticker = Host.launch(Uri.parse("srf://menu?breadcrumb=newsticker"));
        assertEquals(NewsTickerActivity.class, ticker.getClass());
        TextView update = ticker.findViewById(R.id.news_ticker_detail_update_button);
        // Snapshot of the request count; requestsSince counts only the later requests whose path
        // matches.
        int before = Device.requests();

        // nothing new: no offer, and the next poll a minute later
        minutesPass(2);
        // One poll per minute: two minutes give two /newsticker requests.
        assertEquals(2, Device.requestsSince(before, "/newsticker"));
        assertEquals(View.INVISIBLE, update.getVisibility());

        // new items: offered once, and no poll while the offer stands
        ContentRoutes.addNewsTickerItem("Erste neue Meldung", "<p>Eins.</p>", "Schweiz");
        ContentRoutes.addNewsTickerItem("Zweite neue Meldung", "<p>Zwei.</p>", "Schweiz");
        // One poll picks up both added items at once.
        minutesPass(1);
        assertEquals(View.VISIBLE, update.getVisibility());
        before = Device.requests();
        minutesPass(3);
        // While the offer stands, three minutes pass with no /newsticker request, so polling
        // stops.
        assertEquals(0, Device.requestsSince(before, "/newsticker"));

        // taken: both new items on top, the old ones once, no headline open twice; polling again
        update.performClick();
        Host.idle();
        List<String> titles = titles(ticker);
        assertEquals("Zweite neue Meldung", titles.get(0));
        assertEquals("Erste neue Meldung", titles.get(1));
        assertEquals(FIRST, titles.get(2));
        // 6 old + 2 new = 8 headlines, so no old item is repeated.
        assertEquals(8, titles.size());
        assertEquals(View.INVISIBLE, update.getVisibility());
        minutesPass(1);
        // Counted since the snapshot before the three silent minutes, so taking the offer and the
        // minute after it together make exactly one request.
        assertEquals(1, Device.requestsSince(before, "/newsticker"));
        assertEquals(View.INVISIBLE, update.getVisibility());
    }

    @Test
    public void returningReopensTheHeadlineLeftOpenAndOfflineShowsTheStoredItems() throws Exception {
        Activity ticker = Host.launch(Uri.parse("srf://menu?breadcrumb=newsticker"));
        // Leaves the third headline open, to be restored on return.
        tap(ticker, THIRD);

        // back in the app: the list is loaded again, with the headline that was open
        Device.leaveAndReturn(ticker);
        assertTrue(Host.visibleTexts(ticker).contains(THIRD_TEXT));
        assertFalse(Host.visibleTexts(ticker).contains(FIRST_TEXT));

        // without network: the items of the last load
        Host.goOffline();
        // Offline, returning shows the six stored items of the last load, and the third headline
        // is still open.
        Device.leaveAndReturn(ticker);
        assertEquals(FIRST, titles(ticker).get(0));
        assertEquals(6, titles(ticker).size());
        assertTrue(Host.visibleTexts(ticker).contains(THIRD_TEXT));
    }

    @Test
    public void offlineWithNothingStoredTheTickerKeepsLoading() throws Exception {
        // Offline before launch in a new process, so there is nothing stored to show.
        Host.goOffline();
        Activity ticker = Host.launch(Uri.parse("srf://menu?breadcrumb=newsticker"));
        assertEquals(NewsTickerActivity.class, ticker.getClass());
        assertEquals(0, titles(ticker).size());
        // With no items and no network, the progress view stays visible.
        assertEquals(View.VISIBLE, ticker.findViewById(R.id.news_ticker_detail_progress).getVisibility());
    }

    /** The device's clock runs on by that many minutes, the app's work with it. */
    static void minutesPass(int minutes) throws InterruptedException {
        // Moves one minute per step and idles after each one, so each poll's work finishes before
        // the clock moves on; for example, minutesPass(3) gives three steps.
        for (int k = 0; k < minutes; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Host.idle();
        }
    }

    /** The headlines in list order. */
    static List<String> titles(Activity ticker) {
        RecyclerView list = ticker.findViewById(R.id.news_ticker_detail_recycler_view);
        List<String> titles = new ArrayList<>();
        // Reads only the rows laid out as children, and skips children that have no headline title
        // view.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.news_ticker_headline_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Taps the row of the headline. */
    static void tap(Activity ticker, String headline) throws InterruptedException {
        RecyclerView list = ticker.findViewById(R.id.news_ticker_detail_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.news_ticker_headline_title);
            // Taps the first laid-out row whose title matches; if no such row is on screen, the
            // AssertionError below is thrown.
            if (title != null && headline.contentEquals(title.getText())) {
                list.getChildAt(i).performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no headline " + headline);
    }
}
