package ch.srf.android.core.intf.aware;

import android.content.Context;

/**
 * Holds a context given from outside. A bean context sets it when it creates the bean.
 */
public interface ContextAware {

  void setContext(Context context);

  Context getContext();
}
