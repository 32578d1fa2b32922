package ch.srf.android.eco.observer;

import ch.srf.android.eco.entity.ExternalApp;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer of an {@link ExternalAppsObservable}: hands each app list it publishes to
 * updateExternalAppItems. Notifications without a list are ignored.
 */
public abstract class AbstractExternalAppsObserver implements Observer {

	@Override
	@SuppressWarnings("unchecked")
	public final void update(Observable observable, Object data) {
		if (data instanceof List) {
			updateExternalAppItems(observable, (List<ExternalApp>) data);
		}
	}

	protected abstract void updateExternalAppItems(Observable observable, List<ExternalApp> externalApps);
}
