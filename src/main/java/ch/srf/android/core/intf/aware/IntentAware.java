package ch.srf.android.core.intf.aware;

import android.content.Intent;

/**
 * Receives the intent of the event it is run for (an activity result or a new intent).
 */
public interface IntentAware {

  void setIntent(Intent intent);
}
