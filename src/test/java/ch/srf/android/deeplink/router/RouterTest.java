/*
 * Drives the app's deep-link Router. doRewrite turns legacy and web links into current app links,
 * Deeplink.toSchemaObject parses links into typed schema objects or refuses them, and doRoute
 * starts the screen for a link and reports the outcome. Before each test a new process is
 * simulated, the app is launched, and the router is taken afresh from the configuration. Started
 * screens are read back from Robolectric's record of started activities. Routing results arrive
 * only after Host.idle().
 */
package ch.srf.android.deeplink.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.srf.android.Srf;
import ch.srf.android.deeplink.model.RouteMatch;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.Media;
import ch.srf.android.deeplink.schema.Menu;
import ch.srf.android.deeplink.schema.SportContest;
import ch.srf.android.deeplink.schema.SportEvent;
import ch.srf.android.deeplink.schema.Webview;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.util.Deeplink;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.activity.ArticleActivity;
import ch.srf.android.newsapp.activity.MainActivity;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/**
 * The app's router: rewrites of its links (legacy forms included), the schema objects the
 * parameter resolvers fill, the required parameters, and the screen a route starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    /**
     * Reassigned before every test from the newly launched app's configuration.
     */
    private Router router;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void startApp() throws Exception {
        Host.newProcess();
        Host.launch(null);
        router = Srf.Configuration.getDeeplinkRouter();
    }

    @Test
    public void rewritesLegacyAndWebLinksToTheAppsLinks() {
        // These simple rewrites keep the srf scheme and the query and rename only the host.
        assertEquals("srf://article?id=5", rewrite("srf://item?id=5"));
        assertEquals("srf://eyewitness", rewrite("srf://augenzeuge"));
        assertEquals("srf://webview?url=https%3A%2F%2Fexample.org", rewrite("srf://browser?url=https%3A%2F%2Fexample.org"));
        assertEquals("srf://sportevent?event_id=7", rewrite("srf://event?event_id=7"));
        // a media event names its media by id: the URN is added when the id comes last
        assertEquals("srf://media?type=video&video_id=abc-1&urn=urn:srf:video:abc-1", rewrite("srf://mediaevent?type=video&video_id=abc-1"));
        // With type after video_id no URN is appended and only the host is renamed, so the order
        // of the query parameters decides.
        assertEquals("srf://media?video_id=abc-1&type=video", rewrite("srf://mediaevent?video_id=abc-1&type=video"));
        // the CMS's web pages, on every environment's host, become app links of the app's own schema
        assertEquals("srf425://article?id=123", rewrite("https://www.broadcaster.example/article/123/webview"));
        assertEquals("srf://article?id=123", router.doRewrite(Uri.parse("https://www-test.broadcaster.example/article/123/webview#top"), true).toString());
        // a section of the app configuration leads to its tab of the home screen
        assertEquals("srf425://menu?breadcrumb=news,schweiz", rewrite("srf://landingpage?id=1701"));
        assertEquals("srf425://menu?breadcrumb=news,international", rewrite("srf425://landingpage?id=1702"));
        // 4242 maps to no breadcrumb, so the web link becomes only a landingpage link, not a menu.
        assertEquals("srf425://landingpage?id=4242", rewrite("https://www-stage.broadcaster.example/landingpage/4242/webview"));
        // anything else stays
        assertEquals("srf://landingpage?id=4242", rewrite("srf://landingpage?id=4242"));
        // A host outside the CMS's environments is left alone even when the path matches.
        assertEquals("https://example.org/article/1/webview", rewrite("https://example.org/article/1/webview"));
    }

    @Test
    public void resolversFillTheSchemaObjects() throws Exception {
        // Scheme and host match regardless of case. module splits on commas into the modules
        // array, and the article URL is built from the id.
        Article article = parse("SRF://Article?id=5&module=Push,Eilmeldung");
        assertEquals("5", article.getId());
        assertEquals("https://www.broadcaster.example/article/5/webview", article.getUrl().toString());
        assertArrayEquals(new String[]{"Push", "Eilmeldung"}, article.getModules());

        // The trailing comma yields no empty last breadcrumb, and the missing type comes back as
        // "na".
        Menu menu = parse("srf://menu?breadcrumb=news,schweiz,");
        assertArrayEquals(new String[]{"news", "schweiz"}, menu.getBreadcrumb());
        assertEquals("na", menu.getType());

        // audio_id xy with type audio gives urn:srf:audio:xy. startTime in seconds becomes a
        // position in milliseconds: 12.5 s gives 12500.
        Media media = parse("srf://mediaevent?type=audio&audio_id=xy&startTime=12.5");
        assertEquals("urn:srf:audio:xy", media.getUrn());
        assertTrue(media.isStandAlone());
        assertEquals(Long.valueOf(12500), media.getPosition());
        // A plain id works like video_id, and standAlone=false clears the flag.
        Media fromId = parse("srf://media?id=77&type=video&standAlone=false");
        assertEquals("urn:srf:video:77", fromId.getUrn());
        assertFalse(fromId.isStandAlone());

        // The outer decoding turns %2520 into %20, and the resulting URL writes that space as +.
        Webview webview = parse("srf://browser?url=https%3A%2F%2Fexample.org%2Fa%3Fb%3Dc%2520d");
        assertEquals("https://example.org/a?b=c+d", webview.getUrl().toString());
        // an encoded plus in the nested query stays a plus
        Webview search = parse("srf://browser?url=https%3A%2F%2Fexample.org%2Fs%3Fq%3Da%252Bb");
        assertEquals("https://example.org/s?q=a%2Bb", search.getUrl().toString());

        // legacy names of the sports' parameters
        SportEvent event = parse("srf://event?event_id=7&sport_key=ski");
        assertEquals("7", event.getId());
        assertEquals("ski", event.getSportKey());
        // column parses as a sport contest: contest_key gives the id and sportkey, without the
        // underscore, gives the sport.
        SportContest contest = parse("srf://column?contest_key=c1&sportkey=ski&module=Sport");
        assertEquals("c1", contest.getId());
        assertEquals("ski", contest.getSportKey());
        assertArrayEquals(new String[]{"Sport"}, contest.getModules());
    }

    @Test
    public void linksWithoutTheirRequiredParametersOrOfOtherSchemasAreRefused() {
        // An empty id is refused like a missing one, and http or other schemes are refused even
        // with a known host and an id.
        for (String uri : new String[]{"srf://article", "srf://article?id=", "srf://tvpchannel?module=x", "srf://createbookmark?articleId=1",
                "srf://menu", "srf://media?urn=urn:srf:video:1", "srf://nosuchscreen?id=1", "http://article?id=1", "other://article?id=1"}) {
            try {
                Deeplink.toSchemaObject(uri);
                // fail() throws an AssertionError, which the SchemaParserException catch lets
                // through.
                fail("parsed: " + uri);
            } catch (SchemaParserException expected) {
                // refused
            }
        }
    }

    @Test
    public void doRouteStartsTheScreenOfTheMatchingRouteAndTheFallbackOtherwise() throws Exception {
        AtomicReference<Router.Result<?>> result = new AtomicReference<>();
        // The legacy item link is rewritten to an article before routing, and its module parameter
        // reaches the analytics context.
        router.doRoute(Uri.parse("srf://item?id=5&module=Push"), RuntimeEnvironment.getApplication()).then(result::set);
        // Both the started screen and the result become visible only after the queued main-thread
        // work runs.
        Host.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(result.get().isSuccess());
        // the screen finds its match, the analytics take over the link's modules
        int id = started.getIntExtra("ch.srf.android.deeplink#routeMatch", 0);
        RouteMatch<Article> match = router.getRouteMatch(id);
        assertEquals("5", match.getDeeplink().getId());
        assertEquals("Push", Srf.Configuration.getAnalyticsContext().getModule1());

        // unknown, invalid or unrouted links: the fallback (the home screen)
        for (String uri : new String[]{"srf://nosuchscreen?id=1", "srf://article", "srf://event?event_id=7&sport_key=ski"}) {
            router.doRoute(Uri.parse(uri), RuntimeEnvironment.getApplication()).then(result::set);
            Host.idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The legacy event link does parse, as the resolver test shows, but it has no screen
            // route, so it ends on the fallback like the other two.
            assertEquals(uri, MainActivity.class.getName(), started.getComponent().getClassName());
            // A fallback start still completes with a result, but one without a route match.
            assertNull(result.get().getRouteMatch());
        }

        // a menu link whose first breadcrumb names no screen starts nothing
        router.doRoute(Uri.parse("srf://menu?breadcrumb=nowhere"), RuntimeEnvironment.getApplication()).then(result::set);
        Host.idle();
        // getNextStartedActivity returns null because nothing was started, and the result reports
        // failure.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(result.get().isSuccess());
    }

    private String rewrite(String uri) {
        // Passes false, so web links rewrite to the srf425 scheme. The direct call with true above
        // yields srf.
        return router.doRewrite(Uri.parse(uri), false).toString();
    }

    /**
     * The schema type is inferred from the assignment target. A wrong target class would fail with
     * a ClassCastException at the caller, not here.
     */
    private static <T extends ch.srf.android.deeplink.schema.Deeplink> T parse(String uri) throws SchemaParserException {
        return Deeplink.toSchemaObject(uri);
    }
}
