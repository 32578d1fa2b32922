package ch.srf.android.core.intf.support;

import androidx.annotation.NonNull;

import ch.srf.android.core.action.ActionManager;

/**
 * Provide access to the ActionManager.
 */
public interface ActionManagerSupport {

  /**
   * Implementations must never return null.
   */
  @NonNull
  public ActionManager getActionManager();
}
