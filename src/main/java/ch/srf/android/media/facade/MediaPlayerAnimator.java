package ch.srf.android.media.facade;

import android.view.View;

/**
 * Animates the control views bound to a player facade, by action id: 21 is the overlay faded in
 * and out, 22 the loading progress bar.
 */
public interface MediaPlayerAnimator {

	/**
	 * Fades the overlay in.
	 */
	void doFadeIn();

	/**
	 * Fades the overlay out.
	 */
	void doFadeOut();

	/**
	 * Shows the loading animation.
	 */
	void doLoading();

	/**
	 * Binds a view to an action id; a null view unbinds the action.
	 */
	void bind(int action, View view);

}
