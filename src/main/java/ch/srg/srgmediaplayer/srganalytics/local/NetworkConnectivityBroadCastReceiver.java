/*
 * Reacts to connectivity broadcasts. When the device has, or is gaining, a network and the shared
 * local reporter holds queued reports, it starts the service that sends them. Every error is
 * caught and logged, so nothing propagates out of onReceive.
 */
package ch.srg.srgmediaplayer.srganalytics.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

/**
 * Broadcast receiver to be notified of changes in network connectivity
 */
public class NetworkConnectivityBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (isConnected(context)) {
				LocalPerformanceReporter localReporter = SRGLetterboxDependencies.getInstance().getPerformanceReporter().getLocalPerformanceReporter();
				if (localReporter.hasPendingReports()) {
					// The service starts only when reports are pending, so a network change with
					// nothing to send costs no service start.
					context.startService(new Intent(context, LocalPerformanceService.class));
				}
			}
		} catch (Throwable throwable) {
			Log.w("PerfReporter", "startService", throwable);
		}
	}

	/**
	 * A network that is still connecting counts as connected. A missing ConnectivityManager or no
	 * active network gives false.
	 */
	private static boolean isConnected(@NonNull Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}
}
