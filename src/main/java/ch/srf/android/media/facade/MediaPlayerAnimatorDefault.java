/*
 * Animates player controls bound by integer action key. The view under 21 fades its alpha in or
 * out, and a ProgressBar under 22 fills its progress. At most one animation is current: run stops
 * the previous one before starting the next. Anim subclasses turn Animator listener callbacks into
 * onStart and onStop hooks, which FadeIn and FadeOut use to switch the overlay between VISIBLE and
 * GONE.
 */
package ch.srf.android.media.facade;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import ch.srf.android.core.helper.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * A basic implementation of {@link MediaPlayerAnimator}.
 */
public class MediaPlayerAnimatorDefault implements MediaPlayerAnimator {
	
	/**
	 * Created in the constructor, so delayed runs are posted to the looper of the constructing
	 * thread.
	 */
	private Handler handler;

	private Anim current;

	/**
	 * Maps an action key to its view; bind with a null view removes the key.
	 */
	private Map<Integer, View> controls = new HashMap<>();

	public MediaPlayerAnimatorDefault() {
		handler = new Handler();
	}

	@Override
	public void doFadeIn() {
		View overlay = controls.get(21);
		if (overlay != null) {
			if (LogHelper.isEnabled(LogHelper.DEBUG)) {
				LogHelper.log(this, LogHelper.DEBUG, "fade in: {0}", overlay);
			}
			// A new FadeIn is built each time, and run cancels whatever animation was current
			// first.
			run(new FadeIn(overlay, 21));
		}
	}

	@Override
	public void doFadeOut() {
		View overlay = controls.get(21);
		if (overlay != null) {
			if (LogHelper.isEnabled(LogHelper.DEBUG)) {
				LogHelper.log(this, LogHelper.DEBUG, "fade out: {0}", overlay);
			}
			run(new FadeOut(overlay, 21));
		}
	}

	@Override
	public void doLoading() {
		ProgressBar loading = (ProgressBar) controls.get(22);
		// The loading progress animates only while the view under key 21 is visible.
		if (loading != null && controls.get(21).getVisibility() == View.VISIBLE) {
			if (LogHelper.isEnabled(LogHelper.DEBUG)) {
				LogHelper.log(this, LogHelper.DEBUG, "loading: {0}", loading);
			}
			run(new Progress(loading, 22));
		}
	}

	@Override
	public void bind(int action, View view) {
		if (LogHelper.isEnabled(LogHelper.DEBUG)) {
			LogHelper.log(this, LogHelper.DEBUG, "onBind control - action: {0}, control: {1}", action, view);
		}
		if (view == null) {
			controls.remove(action);
		} else {
			controls.put(action, view);
		}
	}
	
	private void setVisibility(int action, boolean visible) {
		if (LogHelper.isEnabled(LogHelper.DEBUG)) {
			LogHelper.log(this, LogHelper.DEBUG, "set component visibility - action: {0}, visible: {1}", action, visible);
		}
		View component = controls.get(action);
		component.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void run(Anim animation) {
		run(animation, 0);
	}
	
	/**
	 * Stopping the previous animation triggers its listener, so an interrupted FadeOut still sets
	 * its view GONE through onStop. A delay of zero runs the animation immediately on the calling
	 * thread.
	 */
	private void run(Anim animation, int delay) {
		if (current != null) {
			current.stop();
		}
		current = animation;
		if (delay > 0) {
			handler.postDelayed(current, delay);
		} else {
			current.run();
		}
	}

	/**
	 * Pairs a view with one Animator and routes start, end, cancel and repeat callbacks to the
	 * overridable onStart and onStop hooks.
	 */
	abstract class Anim<T extends View> implements Animator.AnimatorListener, Runnable {

		T view;

		Animator animator;

		int id;

		Anim(T view, int id) {
			this.view = view;
			this.id = id;
		}

		void start(T view) {
			if (animator != null) {
				animator.start();
			}
		}
		
		void setAnimator(Animator animator) {
			this.animator = animator;
			this.animator.addListener(this);
		}

		@Override
		public final void run() {
			start(view);
		}
		
		void stop() {
			view.clearAnimation();
			if (animator != null) {
				animator.cancel();
			}
		}

		void onStart(T view) {

		}

		void onStop(T view) {

		}

		@Override
		public void onAnimationCancel(Animator animation) {
			onStop(view);
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			onStop(view);
		}

		/**
		 * A repeat is treated as a stop followed by a start, so the visibility hooks run on every
		 * cycle.
		 */
		@Override
		public void onAnimationRepeat(Animator animation) {
			onStop(view);
			onStart(view);
		}

		@Override
		public void onAnimationStart(Animator animation) {
			onStart(view);
		}

	}

	class FadeIn extends Anim<View> {

		public FadeIn(View view, int id) {
			super(view, id);
			ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.setDuration(200);
			setAnimator(animator);
		}

		@Override
		void start(View view) {
			// Skipped when the view is already fully opaque, so it does not jump back to alpha 0;
			// onStart then never fires and visibility is left unchanged.
			if (this.view.getAlpha() != 1) {
				super.start(view);
			}
		}

		@Override
		void onStart(View view) {
			super.onStart(view);
			// Made visible at the start of the animation so the rising alpha can be seen.
			setVisibility(id, true);
		}

	}

	class FadeOut extends Anim<View> {

		public FadeOut(View view, int id) {
			super(view, id);
			ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.setDuration(200);
			setAnimator(animator);
		}

		@Override
		void onStop(View view) {
			super.onStop(view);
			// Hides the view once the fade ends or is cancelled.
			setVisibility(id, false);
		}

	}

	class Progress extends Anim<ProgressBar> {

		public Progress(ProgressBar view, int id) {
			super(view, id);
			// Animates progress from 0 to the bar's maximum over 1000 ms, slowing toward the end.
			ObjectAnimator animator = ObjectAnimator.ofInt(view, "progress", 0, view.getMax());
			animator.setDuration(1000);
			animator.setInterpolator(new DecelerateInterpolator());
			setAnimator(animator);
		}

		@Override
		void onStop(ProgressBar view) {
			// Forces the bar to full on end or cancel, so an interrupted fill still shows
			// complete.
			view.setProgress(view.getMax());
		}

	}

}
