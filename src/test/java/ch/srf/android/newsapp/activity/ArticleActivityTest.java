package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.analytics.event.ShareEvent;
import ch.srf.android.analytics.receiver.ShareReceiver;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;
import org.junit.Before;
import standin.server.StandInServer;

/** J3 open an article, J4 bookmark it, J20 share it. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    /**
     * Pattern of an article's web-view page, where %s takes the article id: 1646003 gives
     * .../article/1646003/webview. Tests compare it with the "[web] " line of the visible texts.
     */
    private static final String ARTICLE_URL = "https://www.broadcaster.example/article/%s/webview";
    /**
     * The bookmark tooltip as shown on screen. bookmarkToggle expects it on the first article,
     * gone after the first tap, and absent when the article is opened again.
     */
    private static final String TOOLTIP = "Speichern Sie Artikel als Lesezeichen und lesen Sie sie später.";

    /**
     * Runs once for the class, before any test launches the app against the server.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    /**
     * Without this, consumers of an earlier app would still sit on the static event bus and answer
     * events, and Firebase and the shortcut manager would belong to another Application.
     */
    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /**
     * The deep link becomes a VIEW intent for the app's package, and the starts it makes are
     * followed. A wrong screen fails with its actual class name as the message.
     */
    private static Activity openArticle(String id) throws Exception {
        Activity activity = Host.launch(Uri.parse("srf://article?id=" + id));
        assertTrue(activity.getClass().getName(), activity instanceof ArticleActivity);
        return activity;
    }

    /** J3: a teaser link in the home page opens the article screen with the article's page. */
    @Test
    public void linkInPageOpensArticle() throws Exception {
        // A null URI starts the manifest's launcher activity, which is the home screen.
        Activity main = Host.launch(null);
        WebView page = Reading.webView(main);
        String url = String.format(ARTICLE_URL, "1646003");

        // A tap only records an activity start. Host.follow launches that start and returns the
        // new screen in front.
        assertTrue("the app takes the link", Reading.tapLink(page, url));
        Activity article = Host.follow(main);

        assertTrue(article.getClass().getName(), article instanceof ArticleActivity);
        // The whole text list is the failure message, so a miss shows what the screen had instead.
        assertTrue(Host.visibleTexts(article).toString(), Host.visibleTexts(article).contains("[web] " + url));
        ActionBar bar = ((AppCompatActivity) article).getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit of the display options, so it is masked rather than
        // compared.
        assertTrue("back arrow", (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        for (int id : new int[]{R.id.menu_btn_bookmark, R.id.menu_btn_font_size, R.id.menu_btn_share}) {
            assertTrue(article.getResources().getResourceEntryName(id), Reading.action(article, id).isVisible());
        }
        // the back arrow returns to the home screen
        shadowOf(article).clickMenuItem(android.R.id.home);
        // The click only posts work to the looper, so idle has to run before isFinishing can be
        // true.
        Host.idle();
        assertTrue(article.isFinishing());
    }

    /** J4: the bookmark toggle stores the article, shows its tooltip once; a second tap removes it. */
    @Test
    public void bookmarkToggle() throws Exception {
        Activity article = openArticle("1702012");
        assertTrue("tooltip shown", Host.visibleTexts(article).contains(TOOLTIP));
        android.view.MenuItem bookmark = Reading.action(article, R.id.menu_btn_bookmark);
        assertEquals("Lesezeichen hinzufügen", bookmark.getTitle().toString());

        Reading.tapAction(article, R.id.menu_btn_bookmark);
        assertEquals("Lesezeichen entfernen", bookmark.getTitle().toString());
        assertEquals(R.drawable.bookmarksmall_icon_android_active, shadowOf(bookmark.getIcon()).getCreatedFromResId());
        // One row in the bookmark table of newsapp.db with this articleId means the tap stored the
        // article.
        assertEquals(1, Reading.count("newsapp.db", "bookmark", "articleId", "1702012"));
        assertFalse("tooltip closed", Host.visibleTexts(article).contains(TOOLTIP));

        // the next article: no tooltip any more, and the stored bookmark shows as active
        Activity again = openArticle("1702012");
        assertFalse("tooltip only once", Host.visibleTexts(again).contains(TOOLTIP));
        android.view.MenuItem active = Reading.action(again, R.id.menu_btn_bookmark);
        assertEquals("Lesezeichen entfernen", active.getTitle().toString());

        Reading.tapAction(again, R.id.menu_btn_bookmark);
        assertEquals("Lesezeichen hinzufügen", active.getTitle().toString());
        assertEquals(R.drawable.bookmarksmall_icon_android, shadowOf(active.getIcon()).getCreatedFromResId());
        // Zero rows after the second tap means removing the bookmark deleted the stored one.
        assertEquals(0, Reading.count("newsapp.db", "bookmark", "articleId", "1702012"));
    }

    /** J20: share opens the chooser with the page's title and link; the chosen app goes to analytics. */
    @Test
    public void shareOpensChooserAndReportsTarget() throws Exception {
        Activity article = openArticle("1646002");
        WebView page = Reading.webView(article);
        // The share text is expected from this title and link: the title, a newline, then the
        // link, as the EXTRA_TEXT check shows.
        Reading.pageView(page, "Knappes Rennen", "https://www.broadcaster.example/news/artikel/1646002");

        Reading.tapAction(article, R.id.menu_btn_share);
        // The chooser is read from the application's recorded starts instead of through
        // Host.follow, so it is inspected rather than launched.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("chooser started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Knappes Rennen\nhttps://www.broadcaster.example/news/artikel/1646002", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Knappes Rennen", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // the user picks an app: the chooser sends the callback with the chosen component
        PendingIntent callback = PendingIntent.getBroadcast(article, 0,
                new Intent(article, ShareReceiver.class).setAction("TextShare"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("chooser callback", callback);
        assertTrue("callback mutable: the chooser adds the chosen app, and Android 12+ requires the flag",
                (shadowOf(callback).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        List<ShareEvent> reported = new ArrayList<>();
        // A temporary consumer on the event bus collects ShareEvent DTOs. It is detached right
        // after the send so that it does not outlive the test.
        EventBus analytics = new EventBus(event -> {
            if (event.isDtoAssignable(ShareEvent.class)) {
                reported.add((ShareEvent) event.getDto());
            }
        }).attach();
        // The chooser would add EXTRA_CHOSEN_COMPONENT to the callback. Here the test sends a
        // picked app's component itself, and the report is expected to turn that package into a
        // channel name.
        Reading.send(callback, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker")));
        analytics.detach();
        assertEquals(1, reported.size());
        assertEquals("WhatsApp", reported.get(0).getChannel());
        assertEquals("Share", reported.get(0).getTitle());
    }

    /** J20 in the TV programme: a show's detail page shares the show (title, time, channel, link). */
    @Test
    public void tvShowShare() throws Exception {
        Activity tvp = Host.launch(Uri.parse("srf://tvpchannel?channel=srf-1"));
        String show = "https://www.broadcaster.example/programm/tv/app/sendung/1003";
        assertTrue(Reading.tapLink(Reading.webView(tvp), "srf://webview?url=" + Uri.encode(show)));
        tvp = Host.follow(tvp);
        // Share is tapped only after the page is reported loaded.
        Reading.pageLoaded(Reading.webView(tvp, show));

        Reading.tapAction(tvp, R.id.menu_btn_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text between "am " and " um" is not pinned. Only the fixed start, the time and the
        // channel are checked.
        assertTrue(text, text.startsWith("TV-Tipp: Dokumentarfilm, am ") && text.contains(" um 09:30 Uhr auf Sender 1"));
    }

    /** A page's links by kind: app links to an article or a section page open their screens; another page of the site stays in the web view. */
    @Test
    public void pageLinksByKind() throws Exception {
        Activity main = Host.launch(null);
        WebView page = Reading.webView(main);

        // An app link to an article opens ArticleActivity with that id's CMS page, as for a deep
        // link.
        assertTrue(Reading.tapLink(page, "srf://article?id=1646004"));
        Activity article = Host.follow(main);
        assertTrue(article.getClass().getName(), article instanceof ArticleActivity);
        assertTrue(Host.visibleTexts(article).contains("[web] " + String.format(ARTICLE_URL, "1646004")));

        // A landingpage URL of the site counts as a section link and opens LandingPageActivity.
        assertTrue(Reading.tapLink(page, "https://www.broadcaster.example/landingpage/9999/webview"));
        Activity section = Host.follow(main);
        assertEquals(LandingPageActivity.class, section.getClass());

        String other = "https://www.broadcaster.example/news/neueste-artikel";
        // false means the app leaves the URL to the web view. The page then reports that URL, and
        // follow finds no new start, so main stays in front.
        assertFalse("the web view loads it", Reading.tapLink(page, other));
        assertEquals(other, page.getUrl());
        assertEquals(main, Host.follow(main));
    }

    /** The article screen takes the URL, else the article id's CMS page; without either it closes. */
    @Test
    public void articleFromIntentExtras() throws Exception {
        // The main screen gets the app's usual start before the article screen is created directly
        // from an explicit intent.
        Host.launch(null);
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", "1646005");
        // An explicit component skips the manifest lookup, and Host.start does not follow further
        // starts.
        Activity article = Host.start(byId);
        assertTrue(Host.visibleTexts(article).contains("[web] " + String.format(ARTICLE_URL, "1646005")));

        // Neither an articleId nor a URL extra: the screen is expected to finish itself during
        // setup.
        Activity none = Host.start(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class));
        assertTrue(none.isFinishing());
    }

    /** Font size steps: the panel's seek bar sets the text zoom (70 to 130 %), which the next article keeps. */
    @Test
    public void fontSizeSteps() throws Exception {
        Activity article = openArticle("1646006");
        WebView page = Reading.webView(article);
        // 100 is the zoom before any change.
        assertEquals(100, page.getSettings().getTextZoom());
        View panel = article.findViewById(R.id.srflib_fragment_webview_font_adjusting);
        assertFalse(panel.isShown());

        Reading.tapAction(article, R.id.menu_btn_font_size);
        assertTrue(panel.isShown());
        SeekBar steps = article.findViewById(R.id.srflib_fragment_webview_font_adjusting_seekbar);
        // A fraction of 1 puts the bar at its end, which gives 130. A fraction of 1/6 gives 80,
        // consistent with seven steps of 10 from 70 to 130 (70 + 1 × 10).
        Reading.drag(steps, 1f);
        assertEquals(130, page.getSettings().getTextZoom());
        Reading.drag(steps, 1f / 6);
        assertEquals(80, page.getSettings().getTextZoom());
        Reading.tapAction(article, R.id.menu_btn_font_size);
        assertFalse(panel.isShown());

        // The next article, opened in the same process, keeps 80, so the zoom outlasts the screen.
        Activity next = openArticle("1646007");
        assertEquals(80, Reading.webView(next).getSettings().getTextZoom());
    }

    /** The server can't be reached, so the article can't be fetched: the icon turns back, nothing is stored. */
    @Test
    public void bookmarkWithoutServer() throws Exception {
        Activity article = openArticle("1705018");
        // The server goes offline only after the article is open. The page is already there, but
        // the fetch of the article for the bookmark fails.
        StandInServer.get().goOffline();
        try {
            Reading.tapAction(article, R.id.menu_btn_bookmark);
            Host.idle();
            assertEquals("Lesezeichen hinzufügen", Reading.action(article, R.id.menu_btn_bookmark).getTitle().toString());
            // A null column and value count every bookmark row.
            assertEquals(0, Reading.count("newsapp.db", "bookmark", null, null));
        } finally {
            // Restored in finally, so that later tests reach the server even when an assertion
            // fails.
            StandInServer.get().install();
        }
    }
}
