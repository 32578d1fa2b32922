package ch.srf.android.core.fragment;

import androidx.annotation.Nullable;

import ch.srf.android.core.activity.Referrer;

/**
 * A fragment that wants to know whether it is the one currently shown.
 */
public interface StatefulFragment {

  /**
   * @param current  true when the fragment became the current one, false when it stopped being it
   * @param referrer what caused the change, e.g. a back navigation; null when unknown
   */
  void setCurrent(boolean current, @Nullable Referrer referrer);
}
