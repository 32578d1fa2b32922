package ch.srf.android.core.defer;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that arrives later. Whoever produces it calls done(value) once; consumers register with
 * then(OnDone) and are called with that value, at once when it is already there.
 * <p>
 * Callbacks run on the thread that calls done() (the DeferFactory methods complete on the main
 * thread). then() after completion runs the callback at once, unless done() ran on a looper thread
 * other than the caller's: then the callback is posted to that looper, so a callback registered
 * from a background thread still runs where the value arrived. Callbacks are called
 * in the order they were registered; then() returns this Defer, so calls can be chained:
 * <pre>
 *   DeferFactory.getInstance().forAsyncTask(task).then(v -> a(v)).then(v -> b(v));
 * </pre>
 * A second done() is ignored: a Defer completes only once.
 */
public class Defer<T> {

  /**
   * Called with the value of a completed Defer (null for done()).
   */
  public interface OnDone<T> {
    void onDone(T value);
  }

  private final List<OnDone<T>> callbacks = new ArrayList<>();

  private boolean done;

  private T value;

  private Looper doneLooper;

  public Defer() {
  }

  /**
   * Completes without a value.
   */
  public Defer<T> done() {
    return done(null);
  }

  /**
   * Completes with the value and calls the registered callbacks with it.
   */
  public Defer<T> done(T value) {
    List<OnDone<T>> pending;
    synchronized (this) {
      if (done) {
        return this;
      }
      this.done = true;
      this.value = value;
      this.doneLooper = Looper.myLooper();
      pending = new ArrayList<>(callbacks);
      callbacks.clear();
    }
    for (OnDone<T> callback : pending) {
      callback.onDone(value);
    }
    return this;
  }

  /**
   * Registers a callback for the value. On a completed Defer it runs at once.
   */
  public Defer<T> then(OnDone<T> onDone) {
    boolean runNow;
    synchronized (this) {
      runNow = done;
      if (!runNow) {
        callbacks.add(onDone);
      }
    }
    if (runNow && doneLooper != null && doneLooper != Looper.myLooper()) {
      new Handler(doneLooper).post(() -> onDone.onDone(value));
    } else if (runNow) {
      onDone.onDone(value);
    }
    return this;
  }
}
