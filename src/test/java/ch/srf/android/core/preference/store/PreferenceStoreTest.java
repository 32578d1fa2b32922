/*
 * Checks that values written through the configured preference store survive into a newly built
 * PreferenceStore on the same application, that missing, removed or unparsable entries give back
 * the caller's default, and that asynchronous reads deliver their values once the main looper has
 * been idled. The test writes through one instance and reads through another. It also corrupts an
 * entry directly in the preferences file to force a read failure.
 */
package ch.srf.android.core.preference.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import ch.srf.android.Srf;
import ch.srf.android.core.preference.Prefs;
import ch.srf.android.core.preference.Store;
import ch.srf.android.core.preference.value.FontSize;
import ch.srf.android.core.util.DevMode;
import ch.srf.android.newsapp.AppStart.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

/** The store named by BuildConfig.PREFERENCE_STORE keeps values for a later instance. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void valuesOutliveTheStoreInstance() throws Exception {
        Host.idle();
        Application app = RuntimeEnvironment.getApplication();
        Store store = Srf.Configuration.getPreferenceStore();
        // The test relies on this type check: the second instance built below must read the same
        // backing data as the configured one.
        assertTrue(store instanceof PreferenceStore);

        store.put("text", "Zürich");
        store.put("flag", true);
        store.put("count", 3);
        DevMode.store(DevMode.On);
        // Built only after the writes, so it can see them only if they reached persistent storage
        // rather than state held by the first instance.
        Store later = new PreferenceStore(app);
        assertEquals("Zürich", later.get("text", String.class, "none"));
        assertEquals(Boolean.TRUE, later.get("flag", Boolean.class, false));
        assertEquals(Integer.valueOf(3), later.get("count", Integer.class, 0));
        assertTrue(DevMode.is(DevMode.On));

        // none stored, removed, or unreadable as the type asked for: the default
        assertEquals("none", later.get("missing", String.class, "none"));
        store.put("text", null);
        assertEquals("none", later.get("text", String.class, "none"));
        // Puts text that is no valid stored integer under the same key, straight into the file the
        // store is expected to use. commit() finishes the write before the read below.
        app.getSharedPreferences("ch.srf.android.core.preference", Context.MODE_PRIVATE).edit().putString("count", "{broken").commit();
        assertEquals(Integer.valueOf(7), later.get("count", Integer.class, 7));
        // With a null default the result is null, so the fallback is always the caller's value and
        // never a type default.
        assertNull(later.get("count", Integer.class, null));

        // read off the main thread, handed back on it; typed preferences on top
        List<Object> received = new ArrayList<>();
        later.receive("flag", Boolean.class, false).then(received::add);
        Prefs.getPreference(app, FontSize.class).set(4);
        Prefs.getPreference(app, FontSize.class).get().then(received::add);
        // Callbacks from receive() and get() are counted only after this idle drains the queued
        // main-thread work.
        Host.idle();
        assertEquals(2, received.size());
        // containsAll ignores order, since the two asynchronous results may come back in either
        // order.
        assertTrue(received.containsAll(Arrays.asList(Boolean.TRUE, 4)));
    }
}
