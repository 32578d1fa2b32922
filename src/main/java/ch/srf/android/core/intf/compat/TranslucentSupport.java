package ch.srf.android.core.intf.compat;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Implemented by activities that keep one SystemBarTintManager for their translucent system bars.
 */
public interface TranslucentSupport {

  SystemBarTintManager getSystemBarTintManager();
}
