package ch.srf.android.component.web.javascript;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.intf.callback.Callback;

/**
 * Native object that page script calls by its JavaScript name. Subclasses expose
 * @JavascriptInterface methods, which hand the page's string value to onReceiveValue together with
 * an id that tells the kind of call. The value is mapped by onMapResult and delivered to the
 * callback on the main thread.
 */
public abstract class JSCallback<T> {

  private final String jsName;
  @Nullable
  private final Callback<Result<T>> callback;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public JSCallback(@NonNull String jsName, @Nullable Callback<Result<T>> callback) {
    this.jsName = jsName;
    this.callback = callback;
  }

  /**
   * The name under which the facade registers this object in the page.
   */
  public String getJsName() {
    return jsName;
  }

  public void onReceiveValue(final int id, final String value) {
    if (callback == null) {
      return;
    }
    // Page calls arrive on the web view's bridge thread, the callback expects the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      deliver(id, value);
    } else {
      mainHandler.post(() -> deliver(id, value));
    }
  }

  protected abstract T onMapResult(String value);

  private void deliver(int id, String value) {
    if (callback.isObsolete()) {
      return;
    }
    final T data;
    try {
      data = onMapResult(value);
    } catch (RuntimeException e) {
      callback.onError(e);
      return;
    }
    callback.onSuccess(new Result<>(id, data));
  }

  /**
   * One call of the page: its id and the mapped value.
   */
  public static class Result<T> {

    private final int id;
    private final T data;

    public Result(int id, T data) {
      this.id = id;
      this.data = data;
    }

    public int getId() {
      return id;
    }

    public T getData() {
      return data;
    }
  }
}
