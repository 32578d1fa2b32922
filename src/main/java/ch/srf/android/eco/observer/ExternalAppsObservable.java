/*
 * Publishes lists of external apps to java.util.Observable observers. Each list comes from a
 * FetchExternalAppsTask whose completion callback calls notify, and notify marks the observable
 * changed so that notifyObservers actually delivers. While the receiver is registered, a package
 * being added or removed triggers a cache-only reload. That reload is published only if the
 * package is among the listed apps. Callers pair registerReceiver with unregisterReceiver on their
 * own Context.
 */
package ch.srf.android.eco.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.eco.entity.ExternalApp;
import ch.srf.android.eco.task.FetchExternalAppsTask;

import java.util.List;
import java.util.Objects;
import java.util.Observable;

public class ExternalAppsObservable extends Observable {
	private InstalledAppReceiver appsReceiver;

	public ExternalAppsObservable() {
		appsReceiver = new InstalledAppReceiver();
	}

	public void fetchApps() {
		FetchExternalAppsTask.OnComplete callback = this::notify;

		// The cache-only task gives observers the stored list without waiting for the network. The
		// network task then may deliver a second, fresher list.
		new FetchExternalAppsTask(callback, true).execute();

		new FetchExternalAppsTask(callback, false).execute();
	}

	public void registerReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");

		context.registerReceiver(this.appsReceiver, filter);
	}

	private void notify(List<ExternalApp> apps) {
		this.setChanged();
		this.notifyObservers(apps);
	}

	public void unregisterReceiver(Context context) {
		// Any failure from unregisterReceiver, such as a receiver never registered, is passed to
		// Functions.uncheckedException with LogHelper.DEBUG.
		Functions.uncheckedException(() -> context.unregisterReceiver(this.appsReceiver), LogHelper.DEBUG);
	}

	private void updateInstalledApp(String packageId) {
		FetchExternalAppsTask.OnComplete callback = result -> {
			for (ExternalApp app : result) {
				// Installs of unrelated packages publish nothing. The cached list comes from a
				// table where packageId is unique, so at most one entry matches.
				if (app.getPackageId().equals(packageId)) {
					this.notify(result);
				}
			}
		};

		new FetchExternalAppsTask(callback, true).execute();
	}

	public void updateAppsFromCache() {
		FetchExternalAppsTask.OnComplete callback = this::notify;

		new FetchExternalAppsTask(callback, true).execute();
	}

	private class InstalledAppReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For a data URI like "package:ch.example.app", the scheme-specific part is
			// "ch.example.app".
			String packageName = Objects.requireNonNull(intent.getData()).getEncodedSchemeSpecificPart();

			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				updateInstalledApp(packageName);
			}
		}
	}
}
