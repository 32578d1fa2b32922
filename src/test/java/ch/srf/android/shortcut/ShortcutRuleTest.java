/*
 * Tests the shortcut rules against visits written straight into the shortcut manager's
 * OrmDatabase, and the alarm that publishes what they pick. visit stores a matching ENTER and
 * LEAVE, with createdAt set back by reflection so that durations and ages in minutes can be
 * chosen. execute and count run the rule or query on a single worker thread after Host.idle, with
 * a 10 second limit. Each test takes the database from the manager of a fresh process and clears
 * the static manager afterwards.
 */
package ch.srf.android.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.srf.android.analytics.AnalyticsTest;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.analytics.content.TvpContentDescription;
import ch.srf.android.newsapp.shortcut.LauncherShortcutTest;
import ch.srf.android.newsapp.shortcut.rule.MinVisitTvpChannelRule;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.persistence.OrmDatabase;
import ch.srf.android.shortcut.rule.ExecutionResult;
import ch.srf.android.shortcut.rule.LandingpageMinVisitRule;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * The rules that choose a launcher shortcut's content from the measured visits, and the manager
 * that publishes and withdraws the shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutRuleTest {

    private static final String LANDINGPAGE = "Landingpage";
    /**
     * One minute in milliseconds, 60000, as a long so that products with it stay long.
     */
    private static final long MINUTE = 60 * 1000L;

    /**
     * JUnit builds a new instance for each test, so each test has its own worker, which stop shuts
     * down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private OrmDatabase db;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void shortcutsOfThisApp() throws Exception {
        Host.newProcess();
        // Read after Host.newProcess so db is the database of the manager for this test's process.
        db = ShortcutManager.getInstance(RuntimeEnvironment.getApplication()).getDb();
    }

    @After
    public void stop() throws Exception {
        worker.shutdownNow();
        LauncherShortcutTest.setShortcutManager(null);
    }

    @Test
    public void sectionRuleTakesTheLongestReadSectionOnceVisitedOftenEnoughButNeverTheHomePage() throws Exception {
        // Home page id 1646 and a minimum of 3 visits. Schweiz 4 minutes and International 3 make
        // 2 visits, too few. Adding the home page's 10 minutes gives 3, and since 1646 is skipped,
        // 1701 wins with 4 minutes.
        LandingpageMinVisitRule rule = new LandingpageMinVisitRule("1646", 3);
        GlobalConfig config = new GlobalConfig(MINUTE, 1, 0, 60);
        // Schweiz is read 4 minutes, entered 30 minutes ago. International's visit has event type
        // article, not default, yet still counts as a visit.
        visit("1701", "Schweiz", LANDINGPAGE, "default", 4, 30);
        visit("1702", "International", LANDINGPAGE, "article", 3, 20);
        // 2 visits: below the minimum
        assertFalse(execute(rule, config).isValid());

        // the home page leads: the runner-up
        visit("1646", "News", LANDINGPAGE, "default", 10, 10);
        ExecutionResult<Measurement> result = execute(rule, config);
        assertTrue(result.isValid());
        assertEquals("1701", result.getData().getContentId());
        // times add up over visits: 2 more minutes make International the most read
        visit("1702", "International", LANDINGPAGE, "default", 2, 5);
        // International now totals 3 + 2 = 5 minutes against Schweiz's 4, so 1702 is chosen.
        assertEquals("1702", execute(rule, config).getData().getContentId());

        // a visit begun but not ended (no leave yet) is no visit
        assertEquals(4, count(LANDINGPAGE));
        // Four visits so far (1701, 1702 twice, 1646); an ENTER for 1703 with no LEAVE leaves the
        // count at 4.
        db.measure(at(new Measurement("1703", "Wirtschaft", LANDINGPAGE, "default", Measurement.Type.ENTER), 1));
        assertEquals(4, count(LANDINGPAGE));
    }

    @Test
    public void tvChannelRuleTakesTheLongestWatchedChannelOnceTheThresholdOfVisitsIsReached() throws Exception {
        // Two stored channel visits are not enough here. A third, a detail visit to srf-1, makes
        // the result valid, and srf-1 totals 3 + 2 = 5 minutes against srf-2's 4.
        MinVisitTvpChannelRule rule = new MinVisitTvpChannelRule();
        GlobalConfig config = new GlobalConfig(MINUTE, 3, 0, 60);
        String type = TvpContentDescription.CONTENT_TYPE;
        visit("srf-1", "Sender 1", type, TvpContentDescription.EVENT_TYPE_TVP, 3, 30);
        visit("srf-2", "Sender 2", type, TvpContentDescription.EVENT_TYPE_TVP, 4, 20);
        ExecutionResult<Measurement> belowThreshold = execute(rule, config);
        assertFalse(belowThreshold.isValid());

        visit("srf-1", "Sender 1", type, TvpContentDescription.EVENT_TYPE_DETAIL, 2, 10);
        ExecutionResult<Measurement> result = execute(rule, config);
        assertTrue(result.isValid());
        assertEquals("srf-1", result.getData().getContentId());
        // the sections' rule sees none of these visits
        assertNull(execute(new LandingpageMinVisitRule("1646", 1), config).getData());
    }

    @Test
    public void alarmPublishesWhatTheRulesChooseAndWithdrawsWhatExpired() throws Exception {
        // a section read often, but more than the 14 days ago that measurements are kept
        for (int i = 0; i < 21; i++) {
            // The age is 15 days in minutes, 21600, plus 3 per visit. All 21 Schweiz visits are
            // older than the 14 days kept, so the section count must be 0 once the alarm has run.
            visit("1701", "Schweiz", LANDINGPAGE, "default", 2, 15 * 24 * 60 + i * 3);
        }
        // a TV channel watched often enough, recently
        for (int i = 0; i < 10; i++) {
            // Ten visits of 2 minutes, entered between 60 and 87 minutes ago, well inside the kept
            // period.
            visit("srf-2", "Sender 2", TvpContentDescription.CONTENT_TYPE, TvpContentDescription.EVENT_TYPE_TVP, 2, 60 + i * 3);
        }
        Host.idle();
        LauncherShortcutTest.fireShortcutAlarm();

        assertEquals(0, count(LANDINGPAGE));
        // Only the channel's shortcut is published, so the label set prints as a single entry.
        assertEquals("[TV-Programm Sender 2]", LauncherShortcutTest.dynamicShortcuts().keySet().toString());
    }

    /** One visit: entered minutesAgo, left after minutes; stored as the shortcut tracker stores them. */
    private void visit(String contentId, String name, String contentType, String eventType, int minutes, int minutesAgo) throws Exception {
        // The LEAVE is built from the ENTER and dated minutesAgo - minutes, that is, minutes after
        // the enter; a duration longer than minutesAgo would date it in the future.
        Measurement enter = at(new Measurement(contentId, name, contentType, eventType, Measurement.Type.ENTER), minutesAgo);
        db.measure(enter);
        db.measure(at(new Measurement(enter, Measurement.Type.LEAVE), minutesAgo - minutes));
    }

    private static Measurement at(Measurement measurement, int minutesAgo) throws ReflectiveOperationException {
        // createdAt is overwritten after construction, replacing whatever time the constructor
        // set; a rename of the field throws NoSuchFieldException.
        Field createdAt = Measurement.class.getDeclaredField("createdAt");
        createdAt.setAccessible(true);
        // The multiplication with the long MINUTE widens minutesAgo, so large ages cannot overflow
        // an int product.
        createdAt.set(measurement, new Date(System.currentTimeMillis() - minutesAgo * MINUTE));
        return measurement;
    }

    /** Rules query the database, which the app never does on the main thread; once the visits are stored. */
    private <T> T offMain(Callable<T> call) throws Exception {
        Host.idle();
        // get waits at most 10 seconds; it throws TimeoutException past that, or
        // ExecutionException wrapping a failure of the rule or query.
        return worker.submit(call).get(10, TimeUnit.SECONDS);
    }

    private ExecutionResult<Measurement> execute(Rule<Measurement> rule, GlobalConfig config) throws Exception {
        return offMain(() -> rule.execute(db, config));
    }

    private long count(String contentType) throws Exception {
        // Counts the stored visits of one content type, such as LANDINGPAGE.
        return offMain(() -> db.countVisits(contentType));
    }
}
