package ch.srf.android.core.intf.listener;

/**
 * Asked when the back key is pressed.
 */
public interface OnBackPressListener {

  /**
   * @return true when the press is consumed, so no other listener and not the activity sees it
   */
  boolean onBackPress();
}
