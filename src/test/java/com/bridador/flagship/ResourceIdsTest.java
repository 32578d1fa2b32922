/*
 * Checks that resource ids held as fixed numbers resolve, through the app's Resources, to the
 * expected entry names. It also checks that the label loaded from the package manager equals the
 * app_name string.
 */
package com.bridador.flagship;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ids that the SDK's R holds as numbers name the app's resources in the APK aapt built. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {

    @Test
    public void pinnedIdsResolveToTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
        assertEquals(context.getString(R.string.app_name), context.getApplicationInfo().loadLabel(context.getPackageManager()));
        assertEquals("BridaDorVersionCode", context.getResources().getResourceEntryName(R.integer.BridaDorVersionCode));
        // A raw number is passed instead of an R field, so the test fails if the built resources
        // put notification_sound under another id.
        assertEquals("notification_sound", context.getResources().getResourceEntryName(2131820550));
    }
}
