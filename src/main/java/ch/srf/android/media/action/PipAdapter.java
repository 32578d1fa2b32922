/*
 * Switches the activity into picture-in-picture through the controller model. It can first wait
 * for a deferred pre-step and then report whether entering succeeded.
 */
package ch.srf.android.media.action;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.annotation.Nullable;

import ch.srf.android.core.action.AbstractActionAdapter;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.media.pip.PictureInPictureController;

public class PipAdapter extends AbstractActionAdapter<PictureInPictureController, View> {
	private OnWillEnter onWillEnter;
	private OnEntered onEntered;

	public interface OnEntered {
		void run(boolean success);
	}

	public interface OnWillEnter {
		Defer<Void> run();
	}

	public PipAdapter() {
		this(null, null);
	}

	public PipAdapter(@Nullable OnWillEnter onWillEnter, @Nullable OnEntered onEntered) {
		this.onWillEnter = onWillEnter;
		this.onEntered = onEntered;
	}

	@Override
	public void run() {
		if (onWillEnter != null) {
			// PiP is entered only once the returned Defer resolves; if it never does, nothing
			// happens.
			onWillEnter.run().then(v -> enterPip());
		} else {
			enterPip();
		}
	}

	private void enterPip() {
		Activity activity = ContextUtil.getActivity(view.getContext());
		if (activity != null) {
			// Lets the sensor choose the orientation again.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// Requests a 16:9 aspect ratio; the boolean result is passed to onEntered.
		boolean res = model.enterPictureInPictureMode(16, 9);
		if (onEntered != null) onEntered.run(res);
	}
}
