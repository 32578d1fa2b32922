/*
 * Checks how ResourceHelper, obtained per context through ContextUtil, and StringResource turn
 * resources into text and dimensions. After Host.idle(), the application's helper formats strings
 * by id or by resource name as MessageFormat patterns, maps names to drawable ids, and converts
 * dimension text or dimension resources to pixels. A launched screen then checks that its helper
 * is the same object on every call and that StringResource compiles against it.
 */
package ch.srf.android.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import org.junit.Before;
import standin.server.StandInServer;

/** Strings, names and dimensions as ResourceHelper and StringResource give them to the screens. */
@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void formatsStringsAndConvertsDimensions() throws Exception {
        Host.idle();
        Context app = RuntimeEnvironment.getApplication();
        ResourceHelper helper = ContextUtil.getResourceHelper(app);

        // MessageFormat patterns, by id and by name in the app's R
        assertEquals("Vor {0} Minuten", helper.getString(ch.srf.android.R.string.date_helper_minutes));
        assertEquals("Vor 5 Minuten", helper.getString(ch.srf.android.R.string.date_helper_minutes, 5));
        // Arguments of mixed types, two strings and an int, fill the three placeholders in order.
        assertEquals("14 Uhr, Sonnig, 21 Grad",
                helper.getString(R.string.menu_drawer_weather_accessibility_name, "14", "Sonnig", 21));
        assertEquals("Lesezeichen 3", helper.getString("menu_drawer_item_bookmark_with_count", 3));
        // Unknown names do not throw: a missing string gives null and a missing drawable gives 0.
        assertNull(helper.getString("no_such_string"));
        assertEquals(R.drawable.ic_checked_checkbox, helper.getDrawableRes("ic_checked_checkbox"));
        assertEquals(0, helper.getDrawableRes("no_such_drawable"));

        // StringResource: a resource or a text, each with its arguments, or other ones at compile time
        assertEquals("TV-Tipp: Abendnachrichten", new StringResource(R.string.share_tvp_subject, "Abendnachrichten").compile(app));
        // Arguments passed to compile replace the ones stored in the StringResource, so "Wetter"
        // is used instead of "Abendnachrichten".
        assertEquals("TV-Tipp: Wetter", new StringResource(R.string.share_tvp_subject, "Abendnachrichten").compile(app, "Wetter"));
        assertEquals("Profiler results for: x", new StringResource("Profiler results for: {0}", "x").compile(app));
        // Resource id 0 compiles to null rather than throwing.
        assertNull(new StringResource(0).compile(app));

        // dimensions to pixels: text with a unit, or a resource
        float density = Resources.getSystem().getDisplayMetrics().density;
        // 4dp is multiplied by the system density, so the expected value holds for any configured
        // density; the 0.01 tolerance allows for float rounding.
        assertEquals(4 * density, helper.getDimensionConverter().from("4dp").to(TypedValue.COMPLEX_UNIT_PX).get(), 0.01f);
        // Surrounding spaces and an upper-case unit are accepted, and a px value comes back
        // unchanged.
        assertEquals(12.5f, helper.getDimensionConverter().from(" 12.5 PX ").to(TypedValue.COMPLEX_UNIT_PX).get(), 0.01f);
        // getDimenAsPx gives the same value as Resources.getDimension for the same id.
        assertEquals(app.getResources().getDimension(R.dimen.responsive_tab_horizontal_spacing),
                helper.getDimenAsPx(R.dimen.responsive_tab_horizontal_spacing), 0.01f);
        // An unknown unit and text with no number both throw NumberFormatException already at
        // from().
        for (String bad : new String[]{"4 furlongs", "wide"}) {
            try {
                helper.getDimensionConverter().from(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
                // not a dimension
            }
        }
        try {
            // to() accepts only pixels, so asking for dip throws UnsupportedOperationException.
            helper.getDimensionConverter().from("4dp").to(TypedValue.COMPLEX_UNIT_DIP);
            fail();
        } catch (UnsupportedOperationException expected) {
            // pixels only
        }

        // a screen shares its own helper
        Activity activity = Host.launch(null);
        // Two calls for the same activity return the same instance.
        assertSame(ContextUtil.getResourceHelper(activity), ContextUtil.getResourceHelper(activity));
        assertEquals("Lesezeichen 2", new StringResource(R.string.menu_drawer_item_bookmark_with_count, 2).compile(activity));
    }
}
