package ch.srf.android.core.util;

import android.content.Context;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.ExceptionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The exception handler named by BuildConfig.EXCEPTION_HANDLER. It handles only exceptions that
 * were registered as Catchable: an exception matches when it, or one of its causes, is an instance
 * of the catchable's type and its message contains the catchable's message. A matching exception
 * is logged as a warning and reported as handled; everything else goes on to the next handler.
 */
public class ExceptionHandlerImpl implements ExceptionHandler {

  private final List<Catchable> catchables = new CopyOnWriteArrayList<>();

  public ExceptionHandlerImpl() {
  }

  public void addCatchable(Catchable catchable) {
    catchables.add(catchable);
  }

  /**
   * Removes every catchable registered for this owner.
   */
  public void removeCatchables(Object owner) {
    for (Catchable catchable : catchables) {
      if (catchable.owner == owner) {
        catchables.remove(catchable);
      }
    }
  }

  @Override
  public boolean onUncaughtException(Thread thread, Throwable throwable, Context context) {
    for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
      for (Catchable catchable : catchables) {
        if (catchable.matches(t)) {
          LogHelper.log(this, LogHelper.WARN, "caught exception - thread: " + (thread != null ? thread.getName() : null) + ", owner: " + catchable.owner, throwable);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * An exception type and message that may be swallowed while its owner is alive.
   */
  public static class Catchable {

    private final String message;
    private final Class<? extends Throwable> type;
    private final Object owner;

    /**
     * @param message text the exception message must contain; null matches any message
     * @param type    exception class, subclasses included
     * @param owner   the object that registered it, used by removeCatchables
     */
    public Catchable(String message, Class<? extends Throwable> type, Object owner) {
      this.message = message;
      this.type = type;
      this.owner = owner;
    }

    boolean matches(Throwable throwable) {
      if (!type.isInstance(throwable)) {
        return false;
      }
      return message == null || (throwable.getMessage() != null && throwable.getMessage().contains(message));
    }
  }
}
