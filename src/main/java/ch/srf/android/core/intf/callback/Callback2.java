package ch.srf.android.core.intf.callback;

import android.content.Context;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ContextUtil;

/**
 * Generic callback for asynchronous actions that delegates success, error and prepare
 * notifications to the given handlers.
 *
 */
public class Callback2<S> implements PreparableCallback<S> {

	private Context context;
	private boolean inContext;
	private Response<S> success;
	private Error error;
	private Response<S> prepare;

	public Callback2(Response<S> success) {
	  this(success, null);
  }

	public Callback2(Response<S> success, Error error) {
		this(success, error, null);
  }

  public Callback2(Response<S> success, Error error, Response<S> prepare) {
  	this.success = success;
  	this.error = error;
  	this.prepare = prepare;
  }

	/**
   * Whether this change is obsolete, if <code>true</code> the call back does not need to be notified.
   * @return true if obsolete
   */
  public boolean isObsolete() {
    boolean obsolete = false;
    
    // The context is consulted only when inContext is set; otherwise the callback never reports
    // itself obsolete.
    if (inContext) {
      obsolete = ContextUtil.isObsolete(this.context);
    }
    
    return obsolete;
  }
  
  public void onError(Throwable e) {
  	// With no error handler the throwable is only logged, not rethrown.
  	if (error != null) {
  		error.handle(e);
  	} else {
  		LogHelper.log(this, LogHelper.ERROR, "callback error", e);
  	}
  }

	@Override
  public void onSuccess(S s) {
	  // A success handler is required here; the value returned by handle is discarded.
	  success.handle(s);
  }

	@Override
	public S onPrepare(S s) {
		// With no prepare handler the value passes through unchanged.
		if (prepare != null) {
			return prepare.handle(s);
		}
		return s;
	}

	public interface Response<T> {
  	public T handle(T t);
  }
  public interface Error extends Response<Throwable> {
  }
}
