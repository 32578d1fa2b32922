package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import org.junit.Before;
import standin.server.ContentRoutes;
import standin.server.StandInServer;

/** J5: the bookmarks list of the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

    /**
     * The empty-state text of the tab; whether it is present is how the tests tell an empty list.
     */
    private static final String EMPTY = "Sie haben noch keine Lesezeichen. Tippen Sie in einem Artikel auf das Lesezeichen-Symbol, um ihn hier zu speichern.";

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void resetServer() {
        // Titles changed with setArticleTitle would otherwise still be served to the next test.
        ContentRoutes.reset();
    }

    /** Stores bookmarks of these articles, oldest first, as the bookmark action does. */
    private static void bookmark(String... articleIds) throws InterruptedException {
        // Holds the single outcome of createBookmark, the bookmark or the error, so that the wait
        // below knows when the callback has run.
        List<Object> done = new ArrayList<>();
        for (String id : articleIds) {
            BeanConfig.bookmarkReducerBean.get(RuntimeEnvironment.getApplication()).createBookmark(id,
                    new Callback2<>(b -> {
                        done.add(b);
                        return b;
                    }, e -> {
                        done.add(e);
                        return e;
                    }));
            // The store's background work posts back to the main looper, so the looper runs until
            // the callback has added its result.
            while (done.size() < 1) {
                Host.idle();
            }
            // A Throwable outcome fails the test with its text. Clearing afterwards keeps
            // done.get(0) the result of the next id.
            assertFalse(String.valueOf(done), done.get(0) instanceof Throwable);
            done.clear();
        }
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.fragment_bookmark_recycler_view);
    }

    /** J5: the tab lists the bookmarks, newest first, with the article info the server has now. */
    @Test
    public void bookmarksListedAsServed() throws Exception {
        Activity main = Host.launch(null);
        bookmark("1646002", "1701012");
        // The title changes on the server after storing, so the list is expected to show the
        // served title.
        ContentRoutes.setArticleTitle("1646002", "Neuer Titel nach Redaktion");

        Activity bookmarks = Reading.tapTab(main, "Lesezeichen");

        assertTrue(bookmarks.getClass().getName(), bookmarks instanceof BookmarkActivity);
        List<String> texts = Host.visibleTexts(bookmarks);
        assertTrue(texts.toString(), texts.contains("Lesezeichen"));
        // 1701012 was stored last, so its title should come first. older > newer checks both that
        // the order is newest first and that both titles were found.
        int newer = texts.indexOf("Knappes Rennen um das Präsidium im Nachbarland");
        int older = texts.indexOf("Neuer Titel nach Redaktion");
        assertTrue(texts.toString(), newer >= 0 && older > newer);
        // The title stored for 1646002 must not appear, since the served one replaces it.
        assertFalse(texts.contains("Heimteam erzwingt ein siebtes Spiel"));
        assertFalse(texts.contains(EMPTY));
    }

    /** Ten bookmarks a page: the next ten come when the user scrolls to the end. */
    @Test
    public void pagedByTen() throws Exception {
        Activity main = Host.launch(null);
        List<String> ids = new ArrayList<>();
        // Twelve ids, 1703001 to 1703012: more than one page of ten.
        for (int k = 1; k <= 12; k++) {
            ids.add(Long.toString(1703000 + k));
        }
        bookmark(ids.toArray(new String[0]));

        Activity bookmarks = Reading.tapTab(main, "Lesezeichen");
        RecyclerView list = list(bookmarks);
        assertEquals(10, list.getAdapter().getItemCount());

        // Twenty scrolls of 100 pixels, 2000 in all, reach the list's end. The idle that follows
        // lets the remaining two load.
        for (int step = 0; step < 20; step++) {
            list.scrollBy(0, 100);
        }
        Host.idle();
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /** No bookmarks: the empty text; one bookmarked meanwhile shows; swiped away, the empty text again. */
    @Test
    public void swipeDeletesAndEmptyText() throws Exception {
        Activity main = Host.launch(null);
        Activity bookmarks = Reading.tapTab(main, "Lesezeichen");
        assertTrue(Host.visibleTexts(bookmarks).toString(), Host.visibleTexts(bookmarks).contains(EMPTY));

        bookmark("1704006");
        // Stored while the tab is open; idle lets the list pick up the new row.
        Host.idle();
        RecyclerView list = list(bookmarks);
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(Host.visibleTexts(bookmarks).contains(EMPTY));

        Reading.swipeLeft(list, 0);

        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, Reading.count("newsapp.db", "bookmark", "articleId", "1704006"));
        assertTrue(Host.visibleTexts(bookmarks).toString(), Host.visibleTexts(bookmarks).contains(EMPTY));
    }

    /** Offline the bookmarks show as stored. */
    @Test
    public void storedBookmarksOffline() throws Exception {
        Activity main = Host.launch(null);
        bookmark("1646002");
        ContentRoutes.setArticleTitle("1646002", "Neuer Titel nach Redaktion");
        // Going offline after storing and after the title change means the tab can show only the
        // stored article: its original title, not the new one.
        Host.goOffline();
        try {
            Activity bookmarks = Reading.tapTab(main, "Lesezeichen");
            List<String> texts = Host.visibleTexts(bookmarks);
            assertTrue(texts.toString(), texts.contains("Heimteam erzwingt ein siebtes Spiel"));
            assertFalse(texts.contains("Neuer Titel nach Redaktion"));
            assertEquals(1, list(bookmarks).getAdapter().getItemCount());
        } finally {
            StandInServer.get().install();
        }
    }
}
