/*
 * Checks how NetworkUtil maps Wi-Fi signal strength to a connection quality while the active
 * network is a connected Wi-Fi network. Robolectric's shadows supply both the network info and the
 * signal level. The loop steps the level from 0 to 4 and expects one quality per level, with
 * UNKNOWN at the weakest.
 */
package ch.srf.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import ch.srf.android.core.util.NetworkUtil.ConnectionQuality;
import ch.srf.android.core.util.NetworkUtil.NetworkType;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import java.io.IOException;
import standin.server.StandInServer;

/**
 * The network type and connection quality that the app records with its timings (Profiler).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void wifiQualityFollowsTheSignalLevel() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network must be connected Wi-Fi, or the WIFI check in every pass of the loop
        // would fail.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // by signal level, of five (Robolectric gives the level from a share of the strongest)
        ConnectionQuality[] quality = {ConnectionQuality.UNKNOWN, ConnectionQuality.POOR, ConnectionQuality.MODERATE,
                ConnectionQuality.GOOD, ConnectionQuality.EXCELLENT};
        for (int level = 0; level < quality.length; level++) {
            // level/4 gives 0, 0.25, 0.5, 0.75 and 1.0, which the shadow maps to levels 0 to 4 of
            // five. The next line confirms this, and the constant -60 RSSI does not decide the
            // level.
            ShadowWifiManager.setSignalLevelInPercent(level / 4f);
            assertEquals(level, WifiManager.calculateSignalLevel(-60, 5));
            Pair<NetworkType, ConnectionQuality> measured = NetworkUtil.getNetworkTypeAndConnectionQuality(app);
            assertEquals(NetworkType.WIFI, measured.first);
            // The message names the level, so a failure shows which step broke.
            assertEquals("level " + level, quality[level], measured.second);
        }
    }
}
