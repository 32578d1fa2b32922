/*
 * Builds an Android AnimationSet in a fluent style: builder() returns a fresh instance,
 * setTranslateAnimation stores a translation and returns the same instance so calls can be
 * chained, and build combines whichever animations were stored into one set with a common duration
 * and interpolator.
 */
package ch.srf.android.newsapp.helper;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {
	private TranslateAnimation translateAnimation;
	private AlphaAnimation alphaAnimation;
	private ScaleAnimation scaleAnimation;

	public static AnimationHelper builder(){
		return new AnimationHelper();
	}

	public AnimationHelper setTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta){
		this.translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		return this;
	}

	public AnimationSet build(long duration, Interpolator interpolator){
		// The set is created with interpolator sharing on, so the interpolator passed to build
		// applies to every animation that is added.
		AnimationSet set = new AnimationSet(true);
		if (alphaAnimation != null) {
			set.addAnimation(alphaAnimation);
		}
		if (translateAnimation != null) {
			set.addAnimation(translateAnimation);
		}
		if (scaleAnimation != null) {
			set.addAnimation(scaleAnimation);
		}
		set.setDuration(duration);
		set.setInterpolator(interpolator);
		return set;
	}
}
