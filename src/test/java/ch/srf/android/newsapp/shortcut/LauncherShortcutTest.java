/*
 * Checks the launcher shortcut path end to end. Section and TV pages reported as loaded through
 * AnalyticsTest.pagesLoaded become visits. Firing the shortcut manager's alarm runs the rules over
 * them, and the dynamic shortcuts are then read back by label from the platform ShortcutManager
 * and followed. fireShortcutAlarm, dynamicShortcuts and setShortcutManager are public and static
 * so that other tests reuse them. The library ShortcutManager keeps a static instance, which is
 * cleared by reflection after each test.
 */
package ch.srf.android.newsapp.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.activity.MainActivity;
import ch.srf.android.newsapp.activity.TvpActivity;
import ch.srf.android.shortcut.ShortcutManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

import ch.srf.android.analytics.AnalyticsTest;

/**
 * J17: the visits measured while reading make the daily shortcut alarm publish launcher shortcuts
 * to the most visited section and TV channel; a shortcut opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherShortcutTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void shortcutsOfThisApp() throws Exception {
        Host.newProcess();
    }

    @After
    public void forgetShortcutManager() throws Exception {
        // Clearing the static instance keeps the manager this test used from being carried into
        // the next test.
        setShortcutManager(null);
    }

    @Test
    public void readSectionAndTvChannelGiveShortcutsThatOpenThem() throws Exception {
        // a section read more often than the rule's minimum of visits (20)
        Activity section = Host.launch(Uri.parse("srf://landingpage?id=1701"));
        // The loop runs i from 0 to 20, giving 21 page loads, one more than the minimum of 20.
        for (int i = 0; i <= 20; i++) {
            AnalyticsTest.pagesLoaded(section, "Schweiz");
        }
        Host.idle();
        // a TV channel's programme, more often than its rule's minimum (10)
        Activity tv = Host.launch(Uri.parse("srf://tvpchannel?channel=srf-2"));
        // Likewise 11 loads against a minimum of 10; the channel id srf-2 comes from the link.
        for (int i = 0; i <= 10; i++) {
            AnalyticsTest.pagesLoaded(tv, "TV-Programm");
        }
        Host.idle();

        fireShortcutAlarm();

        Map<String, ShortcutInfo> shortcuts = dynamicShortcuts();
        ShortcutInfo sectionShortcut = shortcuts.get("Schweiz");
        assertNotNull(sectionShortcut);
        // the section is a tab of the home screen: the router's rewrite leads there
        assertEquals("srf425://menu?breadcrumb=news,schweiz", String.valueOf(sectionShortcut.getIntent().getData()));
        // The TV shortcut's label joins the page name and the channel name: TV-Programm and Sender
        // 2.
        ShortcutInfo tvShortcut = shortcuts.get("TV-Programm Sender 2");
        assertNotNull(tvShortcut);
        assertEquals("srf425://tvpchannel?channel=srf-2", String.valueOf(tvShortcut.getIntent().getData()));

        // Following the shortcut's intent must show section 1701's webview URL among the visible
        // texts, so the shortcut leads back to the section it was measured on.
        Activity opened = Host.follow(Host.start(sectionShortcut.getIntent()));
        assertTrue(opened instanceof MainActivity);
        assertTrue(Host.visibleTexts(opened).contains("[web] https://www.broadcaster.example/landingpage/1701/webview"));
        opened = Host.follow(Host.start(tvShortcut.getIntent()));
        assertTrue(opened instanceof TvpActivity);
        assertTrue(Host.visibleTexts(opened).contains("[web] https://www.broadcaster.example/programm/tv/app/sender/srf-2"));
    }

    /** The alarm the shortcut manager set goes off. */
    public static void fireShortcutAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Only alarms whose saved PendingIntent carries the MANAGE action are sent; any other
            // alarm the app scheduled is left alone.
            if ("ch.srf.android.shortcuts.MANAGE".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                fired = true;
            }
        }
        // If no alarm matched, the failure message lists every scheduled alarm, showing what was
        // set instead.
        assertTrue("no shortcut alarm in " + alarms, fired);
        // Idles after sending so the callers can read the shortcuts right away.
        Host.idle();
    }

    /** The dynamic shortcuts published to the launcher, by label. */
    public static Map<String, ShortcutInfo> dynamicShortcuts() {
        Map<String, ShortcutInfo> byLabel = new HashMap<>();
        for (ShortcutInfo info : RuntimeEnvironment.getApplication().getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts()) {
            // Keyed by short label: two shortcuts with the same label keep only the last one, and
            // a null label becomes the key "null".
            byLabel.put(String.valueOf(info.getShortLabel()), info);
        }
        return byLabel;
    }

    public static void setShortcutManager(ShortcutManager manager) throws Exception {
        // Writes the given manager, or null, into the private static field instance; a rename of
        // that field makes this throw NoSuchFieldException.
        Field instance = ShortcutManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
    }
}
