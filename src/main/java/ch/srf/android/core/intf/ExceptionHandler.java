package ch.srf.android.core.intf;

import android.content.Context;

/**
 * Gets exceptions that nobody else handled: the uncaught ones of any thread (through
 * Srf.ExceptionHandlerDelegate) and the ones SrfActivity catches in its lifecycle.
 */
public interface ExceptionHandler {

  /**
   * @return true when the exception is handled and must go no further, false to pass it on
   */
  boolean onUncaughtException(Thread thread, Throwable throwable, Context context);
}
