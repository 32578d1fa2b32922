package ch.srf.android.core.intf.listener;

import android.content.Intent;

/**
 * Told about each intent an already running activity receives.
 */
public interface OnNewIntentListener {

  void onNewIntent(Intent intent);
}
