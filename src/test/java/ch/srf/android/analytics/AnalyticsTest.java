package ch.srf.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ch.srf.android.Srf;
import ch.srf.android.analytics.event.app.AppPageViewEvent;
import ch.srf.android.analytics.event.app.AppPageEvent;
import ch.srf.android.analytics.receiver.ShareReceiver;
import ch.srf.android.analytics.tracker.Tracker;
import ch.srf.android.component.web.javascript.NativeBridge;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.shortcut.ShortcutManager;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.server.AnalyticsRoutes;
import standin.server.StandInServer;

/**
 * J19: page views and events reach each tracker of the analytics context (comScore, TagCommander,
 * the shortcut measurement; Firebase only in builds with a Firebase project), and the player's
 * performance reports reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void analyticsOfThisApp() throws Exception {
        Host.newProcess();
    }

    @Test
    public void homeArticleAndTvPageViewsReachEveryTrackerAndPlaybackIsReported() throws Exception {
        int hitsBefore = AnalyticsRoutes.hits().size();
        // Firebase Analytics tells what it logs (on a device: adb shell setprop log.tag.FA VERBOSE)
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        Activity home = Host.launch(null);
        pagesLoaded(home, "Startseite");
        Activity article = Host.launch(Uri.parse("srf://article?id=19000001"));
        pagesLoaded(article, "Bundesrat legt neue Vorlage vor");
        Activity tv = Host.launch(Uri.parse("srf://tvpchannel?channel=srf-1"));
        pagesLoaded(tv, "TV-Programm");
        Host.idle();

        // the trackers this build configures
        assertEquals(4, Srf.Configuration.getAnalyticsContext().getTrackers().size());
        // Firebase: each page view a screen view named by its content
        List<String> screenViews = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            screenViews.add(item.msg);
        }
        assertTrue(screenViews.toString(), screenViews.containsAll(Arrays.asList(
                "Logging screen view with name, class: 1646:Startseite, Landingpage",
                "Logging screen view with name, class: 19000001:Bundesrat legt neue Vorlage vor, Article")));
        // TagCommander: each page view a hit at its collection server (the TV programme's labels
        // come from its page's tracking data, its level from the channel's tab)
        List<String> pages = new ArrayList<>();
        List<Map<String, String>> hits = waitForHits(hitsBefore + 3);
        for (Map<String, String> hit : hits.subList(hitsBefore, hits.size())) {
            if (!"screen".equals(hit.get("event_id"))) {
                continue;
            }
            assertEquals("3667", hit.get("tc_s"));
            assertEquals("newsapp", hit.get("navigation_app_site_name"));
            pages.add(hit.get("page_id") + (hit.containsKey("navigation_level_2") ? "/" + hit.get("navigation_level_2") : ""));
        }
        assertTrue(pages.toString(), pages.containsAll(Arrays.asList("news.startseite", "news.bundesrat-legt-neue-vorlage-vor", "news.sender-1./Sender 1")));
        // comScore: each page view handed to its SDK
        List<String> comscore = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SRGAnalytics")) {
            if (item.msg.startsWith("comScore trackPageView: ")) {
                comscore.add(item.msg);
            }
        }
        String comscorePages = comscore.toString();
        assertTrue(comscorePages, comscorePages.contains("srg_title=Startseite, name=news.startseite"));
        assertTrue(comscorePages, comscorePages.contains("srg_title=Bundesrat legt neue Vorlage vor, name=news.bundesrat-legt-neue-vorlage-vor"));
        assertTrue(comscorePages, comscorePages.contains("name=news.sender-1.untitled"));
        // the shortcut measurement: the home page visited (entered, then left for the article)
        ShortcutManager shortcuts = ShortcutManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1L, (long) Executors.newSingleThreadExecutor().submit(() -> shortcuts.getDb().countVisits("Landingpage")).get(10, TimeUnit.SECONDS));

        // a media played: its performance report reaches the monitoring server
        Host.launch(Uri.parse("srf://media?urn=urn:srf:video:1005&type=video"));
        StandInServer.Request report = null;
        // (while it plays, the player's screen updates without pause: the looper is run briefly)
        for (int i = 0; i < 100 && report == null; i++) {
            for (StandInServer.Request request : StandInServer.get().received()) {
                if (request.path.equals("/api/player/performance") && request.bodyText().contains("urn:srf:video:1005")) {
                    report = request;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("no performance report", report != null);
        assertEquals("POST", report.method);
        // the user pauses (the player's screen would otherwise go on updating after this test)
        SRGLetterboxDependencies.getInstance().getSrgLetterboxControllerRepository().getMainController().pause();
        Host.idle();
    }

    @Test
    public void eachTrackerGetsItsOwnCopyOfPageViewsAndEvents() throws Exception {
        Host.launch(null);
        AnalyticsContext analytics = Srf.Configuration.getAnalyticsContext();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        analytics.setTracker("first", first);
        analytics.setTracker("second", second);
        int hitsBefore = AnalyticsRoutes.hits().size();

        // a page view of an app screen
        new AppPageViewEvent<>(new AppPageEvent.Dto("Einstellungen", 0)).publish(RuntimeEnvironment.getApplication());
        // a share, once the user picked the target in the chooser
        Intent chosen = new Intent(RuntimeEnvironment.getApplication(), ShareReceiver.class)
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.whatsapp", "com.whatsapp.Share"))
                .putExtra("eventName", "Artikel teilen");
        new ShareReceiver().onReceive(RuntimeEnvironment.getApplication(), chosen);
        Host.idle();

        for (Recorder recorder : new Recorder[]{first, second}) {
            assertEquals(2, recorder.events.size());
            assertTrue(recorder.events.get(0).isPageView());
            assertTrue(recorder.events.get(1).isHidden());
        }
        assertEquals("first", first.events.get(0).getTarget());
        assertEquals("second", second.events.get(0).getTarget());
        assertTrue(first.events.get(0) != second.events.get(0));
        // the last page view is kept per target
        assertEquals(first.events.get(0), analytics.getLastPageViewEvent("first"));

        // TagCommander: the page view, and the share as a hidden event naming the channel
        List<Map<String, String>> hits = waitForHits(hitsBefore + 2);
        Map<String, String> page = null;
        Map<String, String> share = null;
        for (Map<String, String> hit : hits.subList(hitsBefore, hits.size())) {
            if ("screen".equals(hit.get("event_id")) && "Einstellungen".equals(hit.get("content_title_pretty"))) {
                page = hit;
            } else if ("hidden_event".equals(hit.get("event_id"))) {
                share = hit;
            }
        }
        assertTrue(hits.toString(), page != null && share != null);
        assertEquals("Artikel teilen", share.get("event_name"));
        assertEquals("click", share.get("event_type"));
        assertEquals(RuntimeEnvironment.getApplication().getString(ch.srf.android.R.string.analytics_channel_whatsapp), share.get("event_value"));
    }

    /** The TagCommander hits, once there are at least count of them (they leave in the background). */
    private static List<Map<String, String>> waitForHits(int count) throws InterruptedException {
        for (int i = 0; i < 100 && AnalyticsRoutes.hits().size() < count; i++) {
            Thread.sleep(50);
        }
        List<Map<String, String>> hits = AnalyticsRoutes.hits();
        assertTrue("hits: " + hits, hits.size() >= count);
        return hits;
    }

    private static class Recorder implements Tracker {
        final List<AnalyticsEvent<?>> events = new ArrayList<>();

        @Override
        public void sendEvent(AnalyticsEvent<?> event) {
            events.add(event);
        }
    }

    /**
     * The pages the activity's web views were asked to load have loaded: each reports its page
     * view to the app as its script does (the "nativebridge" object), with the given title and its
     * URL; the app counts the one of the page in front. Call Host.idle() after.
     */
    public static void pagesLoaded(Activity activity, String title) {
        pagesLoaded(activity.getWindow().getDecorView(), title);
    }

    private static void pagesLoaded(View view, String title) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            Object bridge = shadowOf((WebView) view).getJavascriptInterface("nativebridge");
            if (url != null && url.startsWith("http") && bridge instanceof NativeBridge) {
                JsonObject page = new JsonObject();
                page.addProperty("title", title);
                page.addProperty("url", url);
                ((NativeBridge) bridge).trackPageView(page.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pagesLoaded(((ViewGroup) view).getChildAt(i), title);
            }
        }
    }
}
