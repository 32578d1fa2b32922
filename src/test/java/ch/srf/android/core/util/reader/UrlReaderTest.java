/*
 * Reads pages through UrlReader against a local test server: a calendar file line by line, the
 * same file in one piece, redirects, error statuses and an unreachable server. The class setup
 * adds a route under /test/urlreader/ for redirect and plain answers that the app's own routes
 * don't give. The last block takes the server offline and reinstalls it in finally, so later code
 * still finds a working server.
 */
package ch.srf.android.core.util.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.srf.android.newsapp.AppStart.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** UrlReader on the stand-in server: a page read line by line, redirects, errors, no network. */
@RunWith(RobolectricTestRunner.class)
public class UrlReaderTest {

    private static final String BASE = "https://www.broadcaster.example/test/urlreader/";
    /**
     * A static flag, so the route is registered only once however often this setup runs while the
     * class stays loaded.
     */
    private static boolean routed;

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer server = StandInServer.start();
        if (!routed) {
            routed = true;
            // answers a redirect test needs and the app's servers don't give
            server.route("www.broadcaster.example", "/test/urlreader/", request -> {
                // Strips the common prefix, so the switch sees only the last segment, e.g. moved
                // for .../test/urlreader/moved.
                switch (request.path.substring("/test/urlreader/".length())) {
                    case "moved":
                        // The relative Location resolves against the request URL to
                        // .../test/urlreader/cookie, and the cookie set here has to be sent on
                        // that follow-up request.
                        return StandInServer.Response.status(302).header("Location", "cookie").header("Set-Cookie", "session=abc");
                    case "cookie":
                        // Echoes the request's cookie header, so the test can see whether the
                        // redirect carried the cookie.
                        return StandInServer.Response.text("text/plain", "cookie: " + request.headers.get("cookie"));
                    case "bare":
                        // A 301 without a Location header; the test expects its body to be read as
                        // it is.
                        return new StandInServer.Response(301, "text/plain", "moved away".getBytes("UTF-8"));
                    case "other":
                        // This answer has a Location, yet the test expects it to end in the
                        // unsupported-status failure below.
                        return StandInServer.Response.status(303).header("Location", "cookie");
                    default:
                        // Any other name returns null, which the test expects to reach the reader
                        // as an unsupported status.
                        return null;
                }
            });
        }
    }

    @Test
    public void readsPagesFollowsRedirectsAndFailsOnErrors() throws Exception {
        Host.idle();
        // the calendar file of a TV show, as the calendar link reads it
        List<String> lines = new ArrayList<>();
        String[] content = new String[1];
        UrlReader reader = new UrlReader("https://www.broadcaster.example/programm/tv/api/show/1000.ics");
        // With line breaks kept, the text passed to onProcessAfter ends each line with CRLF.
        reader.setPreserveLineBreaks(true);
        reader.read(new AbstractProcessableReader.Processor() {
            @Override
            public boolean onProcessBefore() {
                return true;
            }

            @Override
            public void onProcessAfter(String text) {
                content[0] = text;
            }

            @Override
            public void onProcessLine(String line) {
                lines.add(line);
            }
        });
        assertEquals("BEGIN:VCALENDAR", lines.get(0));
        assertTrue(lines.contains("BEGIN:VEVENT"));
        // E.g. lines A and B must give A\r\nB\r\n, with a terminator after the last line too.
        assertEquals(String.join("\r\n", lines) + "\r\n", content[0]);

        // without line breaks; uncached (a unique query) reads the same
        new UrlReader("https://www.broadcaster.example/programm/tv/api/show/1000.ics", 5000, false).read(text -> content[0] = text);
        assertEquals(String.join("", lines), content[0]);

        // a relative redirect is followed with the cookie it set; one without a location is read as is
        new UrlReader(BASE + "moved").read(text -> content[0] = text);
        // startsWith allows more after the echoed cookie. The assertion message shows the body on
        // failure.
        assertTrue(content[0], content[0].startsWith("cookie: session=abc"));
        new UrlReader(BASE + "bare").read(text -> content[0] = text);
        assertEquals("moved away", content[0]);

        // other answers fail
        for (String url : new String[]{BASE + "other", BASE + "missing", "https://www.broadcaster.example/programm/tv/api/show/9999.ics"}) {
            try {
                // The processor fails if it is ever called, so a body delivered for an error
                // status would also break the test.
                new UrlReader(url).read(text -> fail(url));
                fail(url);
            } catch (IOException expected) {
                // Each failing case, the unknown show id included, has to carry this message.
                assertTrue(expected.getMessage(), expected.getMessage().contains("Unsupported http status code"));
            }
        }

        // the servers unreachable
        StandInServer.get().goOffline();
        try {
            new UrlReader(BASE + "cookie").read(text -> fail("offline"));
            fail("offline");
        } catch (IOException expected) {
            // the connection fails
        } finally {
            // Reinstalling in finally restores the server even when an assertion above throws.
            StandInServer.get().install();
        }
    }
}
