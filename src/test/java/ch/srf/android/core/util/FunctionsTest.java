/*
 * Exercises Functions' wrappers around calls that may throw. uncheckedException hands back a
 * fallback (null, false, zero, or a new instance of the requested type) and logs the failure,
 * while checkedException rethrows inside a RuntimeException. Log output is captured through
 * Robolectric's ShadowLog and filtered by the wrappers' message prefix, so other log lines don't
 * change the counts. The plain Application in the config makes Robolectric skip the manifest's
 * application class.
 */
package ch.srf.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import ch.srf.android.core.helper.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Functions' failure paths: the stand-in value and the log entry, or the wrapping exception. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FunctionsTest {

    @Test
    public void uncheckedFailuresGiveStandInValuesAndAreLogged() {
        ShadowLog.clear();
        IOException io = new IOException("no connection");
        Functions.Fn<Object> failing = () -> {
            throw io;
        };
        assertNull(Functions.uncheckedException(failing));
        // Primitive and wrapper classes get false or zero, and ArrayList gets a new empty
        // instance, which equals new ArrayList<>().
        assertEquals(Boolean.FALSE, Functions.uncheckedException(failing, boolean.class));
        assertEquals(Long.valueOf(0), Functions.uncheckedException(failing, Long.class));
        // The label replaces the exception message in the log text, as the check of entry 3 below
        // shows.
        assertEquals(Integer.valueOf(0), Functions.uncheckedException(failing, "read count", int.class));
        assertEquals(new ArrayList<>(), Functions.uncheckedException(failing, ArrayList.class));
        // errors too, and the value of a call that works passes through
        assertNull(Functions.uncheckedException(() -> {
            throw new AssertionError("error");
        }));
        assertEquals("ok", Functions.uncheckedException(() -> "ok", String.class));

        List<ShadowLog.LogItem> logged = logged();
        // Six entries: the five failing calls above plus the AssertionError one. The successful
        // "ok" call logs nothing.
        assertEquals(6, logged.size());
        assertEquals(Log.ERROR, logged.get(0).type);
        // Without a label, the text is the prefix plus the exception's own message, and the
        // exception object is attached to the entry.
        assertEquals("Function call failed for: no connection", logged.get(0).msg);
        assertSame(io, logged.get(0).throwable);
        assertEquals("Function call failed for: read count", logged.get(3).msg);

        // void calls at a chosen level; an interrupted sleep returns early, logged at DEBUG
        ShadowLog.clear();
        Functions.uncheckedException(() -> {
            throw io;
        }, "optional step", LogHelper.DEBUG);
        // Sets the calling thread's interrupt flag first, so the sleep is interrupted as soon as
        // it starts and the test doesn't wait ten seconds.
        Thread.currentThread().interrupt();
        Functions.sleep(10_000);
        logged = logged();
        assertEquals(2, logged.size());
        assertEquals(Log.DEBUG, logged.get(0).type);
        assertEquals("Function call failed for: optional step", logged.get(0).msg);
        assertEquals("Function call failed for: interrupted", logged.get(1).msg);
    }

    @Test
    public void checkedFailuresAreRethrownWrapped() {
        IllegalStateException cause = new IllegalStateException("state");
        try {
            Functions.checkedException(() -> {
                throw cause;
            });
            // fail() throws an AssertionError, which is no RuntimeException, so the catch below
            // doesn't swallow it.
            fail();
        } catch (RuntimeException e) {
            // The wrapper keeps the thrown exception as the cause, by identity, even when that
            // exception is already unchecked.
            assertSame(cause, e.getCause());
        }
        try {
            Functions.checkedException(() -> {
                throw new IOException("io");
            }, "write file");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        // a type without a no-argument constructor can't stand in
        try {
            Functions.uncheckedException(() -> {
                throw new IOException("io");
            }, Short.class);
            // Reaching this line would mean a fallback value was returned for Short.
            fail();
        } catch (RuntimeException expected) {
            // the unchecked call fails after all
        }
    }

    private static List<ShadowLog.LogItem> logged() {
        List<ShadowLog.LogItem> items = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps only the wrappers' entries and drops any other log output from the run.
            if (item.msg.startsWith("Function call failed for: ")) {
                items.add(item);
            }
        }
        return items;
    }
}
