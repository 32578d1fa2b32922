package ch.srf.android.core.intf.support;

import androidx.annotation.NonNull;

import ch.srf.android.core.activity.ActivityLifeCycleHelper;

/**
 * Implemented by components exposing their ActivityLifeCycleHelper, which must never be null.
 */
public interface ActivityLifeCycleSupport {
	/**
	 * Provide access to {@link ActivityLifeCycleHelper}
	 * 
	 * @return ActivityLifeCycle to be used
	 */
	@NonNull
	public ActivityLifeCycleHelper getLifeCycleHelper();
}
