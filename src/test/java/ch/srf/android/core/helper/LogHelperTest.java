/*
 * Tests LogHelper's static logging with Crashlytics switched off and no app startup, reading the
 * output from Robolectric's ShadowLog. The global level and the Crashlytics flag are saved first
 * and restored in finally, because LogHelper holds them as static state shared with other tests.
 * Messages go through MessageFormat only when arguments are given, and entries below the set level
 * are dropped.
 */
package ch.srf.android.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** LogHelper with Crashlytics off, as the app's build has it: logcat only, by level. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogHelperTest {

    @Test
    public void writesToLogcatByLevelAndFormatsOnlyWithArguments() {
        int level = LogHelper.getLogLevel();
        boolean crashlytics = LogHelper.isCrashlyticsEnabled();
        // Setting the level to VERBOSE lets every entry below reach logcat.
        LogHelper.setCrashlyticsEnabled(false);
        LogHelper.setLogLevel(LogHelper.VERBOSE);
        try {
            ShadowLog.clear();
            Exception failure = new IllegalStateException("failure");
            // With arguments the message goes through MessageFormat: the doubled quote becomes a
            // single quote and the placeholders are filled.
            LogHelper.log(this, LogHelper.WARN, "it''s {0} of {1}", "one", 2);
            // Without arguments the text is kept as it is, the single quote and the placeholder
            // included.
            LogHelper.log(this, LogHelper.ERROR, "it's {0} as given");
            // A class works as a source just as an instance does; the trailing exception becomes
            // the logcat throwable, as checked below, rather than a format argument.
            LogHelper.log(LogHelperTest.class, LogHelper.DEBUG, "with throwable", null, failure);
            // Casting to Object passes the int as a single vararg, so its value 0 fills the
            // placeholder.
            LogHelper.log(this, LogHelper.INFO, "single {0}", (Object) new int[0].length);
            // ASSERT produces no logcat entry here, so four entries are expected, not five.
            LogHelper.log(this, LogHelper.ASSERT, "no logcat priority");

            List<ShadowLog.LogItem> items = own();
            assertEquals(4, items.size());
            assertEquals(Log.WARN, items.get(0).type);
            // The tag is the simple name of the source class.
            assertEquals("LogHelperTest", items.get(0).tag);
            assertEquals("it's one of 2", items.get(0).msg);
            assertNull("no throwable made up for logcat", items.get(0).throwable);
            assertEquals("it's {0} as given", items.get(1).msg);
            assertSame(failure, items.get(2).throwable);
            assertEquals("single 0", items.get(3).msg);

            // below the level: nothing
            ShadowLog.clear();
            // With the level at WARN, INFO is below it and dropped, while ERROR passes.
            LogHelper.setLogLevel(LogHelper.WARN);
            assertFalse(LogHelper.isEnabled(LogHelper.INFO));
            assertTrue(LogHelper.isEnabled(LogHelper.ERROR));
            LogHelper.log(this, LogHelper.INFO, "dropped");
            LogHelper.log(this, LogHelper.ERROR, "kept");
            items = own();
            assertEquals(1, items.size());
            assertEquals("kept", items.get(0).msg);
        } finally {
            // The saved static settings are restored even if an assertion failed.
            LogHelper.setLogLevel(level);
            LogHelper.setCrashlyticsEnabled(crashlytics);
        }
    }

    /** The entries logged here, and any failure LogHelper itself logged while doing so. */
    private static List<ShadowLog.LogItem> own() {
        List<ShadowLog.LogItem> items = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // This keeps the entries tagged with this class plus any "Function call failed"
            // entries, so a failure inside LogHelper would show up in the counts above.
            if ("LogHelperTest".equals(item.tag) || item.msg.startsWith("Function call failed")) {
                items.add(item);
            }
        }
        return items;
    }
}
