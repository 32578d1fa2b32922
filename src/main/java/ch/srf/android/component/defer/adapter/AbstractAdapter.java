/*
 * Base for one-shot listeners that resolve a Defer: attach stores the component and lets the
 * subclass register itself, and done resolves the defer, then schedules detach.
 */
package ch.srf.android.component.defer.adapter;

import android.os.Handler;
import android.os.Looper;

import ch.srf.android.core.defer.Defer;

public abstract class AbstractAdapter<Component, Result> {

	private Component source;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Defer<Result> defer;

	public AbstractAdapter(Defer<Result> defer) {
		this.defer = defer;
	}

	public void attach(Component component) {
		this.source = component;
		onAttach(source);
	}

	public void detach(Component component) {
		onDetach(component);
	}

	protected final void done(Result result) {
		defer.done(result);
		// Posted to the main looper, so the listener is removed after the current callback has
		// returned, not inside it.
		handler.post(() -> detach(source));
	}

	protected abstract void onAttach(Component component);

	protected abstract void onDetach(Component component);
}
