/*
 * Background IntentService that, for each start intent, fetches the shared local reporter and
 * sends its pending reports on the service's worker thread. Any failure is only logged.
 */
package ch.srg.srgmediaplayer.srganalytics.local;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

public class LocalPerformanceService extends IntentService {

	public LocalPerformanceService() {
		super("LocalPrefService");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		try {
			Log.d("LocalPrefService", "onHandleIntent");
			LocalPerformanceReporter localReporter = SRGLetterboxDependencies.getInstance().getPerformanceReporter().getLocalPerformanceReporter();
			localReporter.process();
		}
		catch (Throwable e) {
			// Catching Throwable keeps a failure in the dependency lookup or in sending from
			// escaping the service.
			Log.w("PerfReporter", "local performance service intent", e);
		}
	}

}
