package ch.srf.android.core.intf.callback;

/**
 * Generic interface to handle call backs of asynchronous actions. 
 * It implements 3 central callbacks that are notified through calls of the respective methods
 *
 */
public interface Callback<T> {

  /**
   * Receives the result of a completed action; onError covers failures.
   */
  void onSuccess(T response);
  
  void onError(Throwable throwable);
  
  /**
   * Whether this change is obsolete, if <code>true</code> the call back does not need to be notified.
   * @return true if obsolete
   */
  boolean isObsolete();
}
