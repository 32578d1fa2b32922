package ch.srf.android.newsapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.AppStart.VisitorZero;
import org.junit.Before;
import standin.server.ContentRoutes;
import standin.server.StandInServer;

/** J8: the "more" menu from the bottom navigation: weather, the menu's screens, the apps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisitorZero.class)
public class MenuActivityTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void end() {
        StandInServer.get().install();
        ContentRoutes.reset();
    }

    @Test
    public void menuShowsTheWeatherOfTheDeviceItsItemsOpenTheirScreensAndTheAppsTheirStorePage() throws Exception {
        Device.at(47.37, 8.54);
        Device.installBrowser();
        int before = Device.requests();
        Activity menu = openMenu();
        assertEquals(MenuActivity.class, menu.getClass());

        // the weather of the place nearest to the device, five hours of the server's forecast
        List<String> texts = Host.visibleTexts(menu);
        assertEquals("Mehr", texts.get(0));
        assertEquals("Zürich", texts.get(1));
        assertEquals(View.GONE, menu.findViewById(R.id.menu_item_btn_localize).getVisibility());
        int hour = java.time.LocalTime.now().getHour();
        for (int k = 0; k < 5; k++) {
            assertTrue(texts.contains(String.format("%02d:00", (hour + k) % 24)));
        }
        assertEquals(5, ((androidx.recyclerview.widget.RecyclerView) menu.findViewById(R.id.menu_item_recycler_view)).getAdapter().getItemCount());
        assertTrue(Device.requestedSince(before, "/meteo/forecast/47.3769,8.5417"));

        // a tap on the weather: no weather app here, so the portal's page in the browser
        tap(menu, "Zürich");
        Intent browser = Device.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.weather-portal.example/meteo/wetter/Z%C3%BCrich/47.3769,8.5417", browser.getDataString());

        assertEquals(EyeWitnessActivity.class, open(menu, "Augenzeuge").getClass());
        assertEquals(TvpActivity.class, open(menu, "TV-Programm").getClass());
        assertEquals(SettingsActivity.class, open(menu, "Einstellungen").getClass());
        assertEquals(FeedbackActivity.class, open(menu, "Feedback").getClass());
        assertEquals(ImprintActivity.class, open(menu, "Impressum").getClass());

        // the apps of the server's list (the news app itself left out); not installed: the store page
        List<String> rows = rows(menu);
        assertEquals(Arrays.asList("Apps", "Wetter", "Sport"), rows.subList(rows.size() - 3, rows.size()));
        tap(menu, "Sport");
        Intent store = Device.nextStarted();
        assertEquals("https://play.google.com/store/apps/details?id=ch.srf.sport", store.getDataString());
    }

    @Test
    public void withoutTheLocationPermissionTheDefaultPlaceAndTheLocalizeButtonWhichAsksForIt() throws Exception {
        int before = Device.requests();
        Activity menu = openMenu();
        assertEquals("Bern", Host.visibleTexts(menu).get(1));
        assertTrue(Device.requestedSince(before, "/meteo/geolocations/near/46.9471/7.4441"));
        View localize = menu.findViewById(R.id.menu_item_btn_localize);
        assertEquals(View.VISIBLE, localize.getVisibility());

        // the localize button asks for the location; granted, the weather of the device's place
        localize.performClick();
        Host.idle();
        assertEquals(3, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Device.at(47.37, 8.54);
        Device.answerPermissions(menu, true);
        assertEquals("Zürich", Host.visibleTexts(menu).get(1));
        assertEquals(View.GONE, localize.getVisibility());
    }

    @Test
    public void installedAppsOpenThemselvesTheWeatherAppTheForecastOfThePlace() throws Exception {
        Device.at(46.95, 7.45);
        Device.installApp("ch.srf.meteo");
        Device.installApp("ch.srf.sport");
        Activity menu = openMenu();
        assertEquals("Bern", Host.visibleTexts(menu).get(1));

        tap(menu, "Bern");
        Intent weather = Device.nextStarted();
        assertEquals("ch.srf.meteo", weather.getComponent().getPackageName());
        assertEquals("srfmeteo://forecast/46.948,7.4474", weather.getDataString());

        // an installed app: "open", and a tap opens it
        List<String> rows = rows(menu);
        assertEquals("Sport", rows.get(rows.size() - 1));
        View sport = row(menu, "Sport", rows.size() - 1);
        assertEquals("Öffnen", ((TextView) sport.findViewById(R.id.menu_item_app_open)).getText().toString());
        tap(menu, "Sport");
        Intent app = Device.nextStarted();
        assertEquals("ch.srf.sport", app.getComponent().getPackageName());
        assertEquals("srfsport://", app.getDataString());
    }

    /* host and user actions of the menu tests */

    /** The launcher, then the "more" tab of the bottom navigation. */
    static Activity openMenu() throws Exception {
        Activity main = Host.launch(null);
        ((TabLayout) main.findViewById(R.id.navigation)).getTabAt(4).select();
        Host.idle();
        return Host.follow(main);
    }

    /** Taps the menu row and returns the screen it opens. */
    static Activity open(Activity menu, String title) throws Exception {
        tap(menu, title);
        return Host.follow(menu);
    }

    /** Taps the menu row whose title is that text: a row with its own click listener takes the tap, else the list. */
    static void tap(Activity menu, String title) throws InterruptedException {
        ListView list = menu.findViewById(R.id.fragment_menu_list_view);
        for (int position = 0; position < list.getCount(); position++) {
            View row = row(menu, title, position);
            if (row != null) {
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The titles of the menu's rows, in order. */
    static List<String> rows(Activity menu) {
        ListView list = menu.findViewById(R.id.fragment_menu_list_view);
        List<String> titles = new ArrayList<>();
        for (int position = 0; position < list.getCount(); position++) {
            TextView text = view(list, position).findViewById(R.id.menu_item_title);
            titles.add(text == null ? null : text.getText().toString());
        }
        return titles;
    }

    /** The row's view on the screen, or as the list would make it when scrolled there. */
    private static View view(ListView list, int position) {
        int child = position - list.getFirstVisiblePosition();
        return child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : list.getAdapter().getView(position, null, list);
    }

    /** The row at that position if its title is that text, else null. */
    static View row(Activity menu, String title, int position) {
        View row = view(menu.findViewById(R.id.fragment_menu_list_view), position);
        TextView text = row.findViewById(R.id.menu_item_title);
        return text != null && title.contentEquals(text.getText()) ? row : null;
    }

}
