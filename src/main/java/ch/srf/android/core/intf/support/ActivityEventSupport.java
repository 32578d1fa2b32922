package ch.srf.android.core.intf.support;

import ch.srf.android.core.intf.listener.OnBackPressListener;

/**
 * Implemented by activities that hand back presses to registered listeners.
 */
public interface ActivityEventSupport {

  void addOnBackPressListener(OnBackPressListener onBackPressListener);

  void removeOnBackPressListener(OnBackPressListener onBackPressListener);
}
