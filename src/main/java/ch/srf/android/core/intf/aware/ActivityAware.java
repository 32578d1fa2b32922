package ch.srf.android.core.intf.aware;

import android.app.Activity;

/**
 * Hands out the activity it knows about, which may be null.
 */
public interface ActivityAware {

  Activity getActivity();
}
