/*
 * Loads external apps on a background thread and hands the list to an optional callback on the
 * main thread. In cache-only mode it returns the database rows. Otherwise it downloads and parses
 * the feed, rewrites the table only when the result differs from the cache, and returns the
 * downloaded list.
 */
package ch.srf.android.eco.task;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Nullable;

import ch.srf.android.eco.entity.ExternalApp;
import ch.srf.android.eco.entity.parser.ExternalAppParser;
import ch.srf.android.eco.persistence.OrmDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FetchExternalAppsTask extends AsyncTask<Void, Void, List<ExternalApp>> {
	private Boolean fetchFromCache;

	private OnComplete onComplete;

	public FetchExternalAppsTask(@Nullable OnComplete onComplete, Boolean fetchFromCache) {
		this.onComplete = onComplete;

		this.fetchFromCache = fetchFromCache;
	}

	@Override
	protected List<ExternalApp> doInBackground(Void... params) {
		OrmDatabase database = OrmDatabase.getInstance();

		List<ExternalApp> cachedApps = database.getExternalApps();
		// The copy starts as the cached rows, which are the result in cache-only mode and the
		// fallback on a failed download.
		List<ExternalApp> apps = new ArrayList<>(cachedApps);

		try {
			if (!this.fetchFromCache) {
				ExternalAppParser parser = new ExternalAppParser();
				List<ExternalApp> fetchedApps = parser.parseExternalApps("https://www.broadcaster.example/static/mobile/newsappconf/meteo/apps.json");

				apps.clear();
				apps.addAll(fetchedApps);

				// ExternalApp.equals compares icon bytes and the install label, so a changed icon
				// alone also triggers a rewrite.
				if (!Objects.equals(apps, cachedApps)) {
					database.replaceExternalApps(apps);
				}
			}
		} catch (IOException e) {
			// A throw from parseExternalApps happens before clear, so the cached list is still
			// returned.
			Log.e("FetchExternalAppsTask", "Unable to fetch external apps from https://www.broadcaster.example/static/mobile/newsappconf/meteo/apps.json: " + e.getMessage());
		}

		return apps;
	}

	@Override
	protected void onPostExecute(List<ExternalApp> result) {
		if (this.onComplete != null) {
			onComplete.run(result);
		}
	}

	public interface OnComplete {
		void run(List<ExternalApp> result);
	}
}
