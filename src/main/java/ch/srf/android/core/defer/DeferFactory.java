/*
 * Creates Defer objects that are completed later, mostly on the main thread. One shared instance
 * holds a main-looper Handler, and all callers share one static thread pool. Sync tasks run on the
 * main thread, after a delay if one is given. Async tasks run on the pool, and their result is
 * posted back to the main thread. PendingResult adapters complete their Defer from the success or
 * failure callback.
 */
package ch.srf.android.core.defer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultTransform;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeferFactory {

  public interface Task<T> {
    T run();
  }

  /**
   * Two core threads, up to ten in total, and extra idle threads end after 30 seconds. When all
   * threads are busy and ten tasks are queued, the oldest queued task is dropped, so its Defer is
   * never done.
   */
  private static ThreadPoolExecutor executor =
      new ThreadPoolExecutor(2, 10, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(10),
          new ThreadPoolExecutor.DiscardOldestPolicy());

  private Handler handler;

  private static final DeferFactory instance = new DeferFactory();

  private DeferFactory() {
    handler = new Handler(Looper.getMainLooper());
  }

  public static DeferFactory getInstance() {
    return instance;
  }

  public <T> Defer<T> dummy() {
    return new Defer<T>().done();
  }

  public Defer<Void> timeout(long delay) {
    Defer defer = new Defer();
    handler.postDelayed(defer::done, delay);
    return defer;
  }

  public <T> Defer<T> forSyncTask(Task<T> task, long delay) {
    Defer defer = new Defer();
    // A delay of zero or less posts the task at once; either way it runs on the main thread.
    if (delay > 0) {
      handler.postDelayed(() -> defer.done(task.run()), delay);
    } else {
      handler.post(() -> defer.done(task.run()));
    }
    return defer;
  }

  public <T> Defer<T> forAsyncTask(Task<T> task) {
    Defer defer = new Defer();
    executor.execute(() -> {
      // Only this call runs off the main thread; done is posted back to it.
      Object outcome = task.run();
      handler.post(() -> defer.done(outcome));
    });
    return defer;
  }

  public <T> Defer<T> from(PendingResult result) {
    return from(result, true);
  }

  public <T> Defer<T> from(PendingResult result, boolean awaitOnMainThread) {
    DeferredResultTransform transform = new DeferredResultTransform(awaitOnMainThread);
    result.then(transform);
    return transform.defer();
  }

  static class DeferredResultTransform extends ResultTransform {
    private Handler handler;
    private Defer defer;

    public DeferredResultTransform(boolean awaitOnMainThread) {
      defer = new Defer();
      if (awaitOnMainThread) {
        handler = new Handler(Looper.getMainLooper());
      }
    }

    @Override
    public PendingResult onSuccess(@NonNull Result result) {
      didIt(result);
      return null;
    }

    @Override
    @NonNull
    public Status onFailure(@NonNull Status status) {
      didIt(status);
      return super.onFailure(status);
    }

    public Defer defer() {
      return defer;
    }

    /**
     * Completes the Defer without passing the outcome. This happens on the main thread when a
     * handler exists, and otherwise on the thread that delivered the result.
     */
    private void didIt(Object outcome) {
      if (handler != null) {
        handler.post(() -> defer.done());
      } else {
        defer.done();
      }
    }
  }
}
