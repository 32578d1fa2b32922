package ch.srf.android.core.helper;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.util.ContextUtil;

/**
 * Base for helpers that work with a context set from outside.
 */
public abstract class AbstractHelper implements ContextAware {

  private Context context;

  public AbstractHelper() {
  }

  @Override
  public void setContext(@Nullable Context context) {
    this.context = context;
  }

  @Override
  public Context getContext() {
    return context;
  }

  /**
   * The activity behind the context (see ContextUtil.getActivity), or null when there is none.
   */
  @Nullable
  public Activity getActivity() {
    return context != null ? ContextUtil.getActivity(context) : null;
  }
}
