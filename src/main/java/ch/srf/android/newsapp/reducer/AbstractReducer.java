/*
 * Base for data reducers that fetch from a REST resource through Retrofit and OkHttp and hold an
 * ORM database for subclasses. The constructor builds the HTTP client with the reducer itself as
 * the logging and timing interceptor. It then builds a Retrofit proxy for the resource interface,
 * whose base URL comes from that interface's BASE field. Requests pass through call(), which loads
 * a Defer right away or, when an open transaction has the same mode, queues it for
 * finishTransaction(). Subscribers are kept per URI, and their tasks run again when
 * fireOnChanged() is called for that URI.
 */
package ch.srf.android.newsapp.reducer;

import android.os.NetworkOnMainThreadException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.persistence.OrmDatabase;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.NetworkUtil;
import ch.srf.android.core.util.Profiler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public abstract class AbstractReducer<T, S extends OrmDatabase> implements Reducer, Interceptor {

  private Trx trx;
  private T resource;
  private Class<T> resourceClass;
  private S db;
  /**
   * Maps each URI to a map from callback to its OnChanged wrapper. Because entries are keyed by
   * callback, subscribing the same callback twice for one URI replaces the earlier entry.
   */
  private Map<String, Map<Callback<?>, OnChanged<?>>> onChangedCallbacks = new HashMap<>();

  protected AbstractReducer(@Nullable Class<T> resourceClass, @Nullable Converter.Factory factory) {
    // Without a resource class, no HTTP client or Retrofit proxy is built, and getResource()
    // returns null.
    if (resourceClass != null) {
      // The default converter sends list and map bodies back to this reducer's convertResponse
      // overloads, so subclasses can shape results without supplying their own factory.
      factory = factory != null ? factory : new SimpleConverterFactory() {

        @Override
        protected Object convertResponse(List<String> value) {
          return AbstractReducer.this.convertResponse(value);
        }

        @Override
        protected Object convertResponse(Map<String, String> value) {
          return AbstractReducer.this.convertResponse(value);
        }
      };
      // Must be assigned before getBase() is called below, because the default getBase reads the
      // BASE field from this class.
      this.resourceClass = resourceClass;

      // Connect timeout is 10 s and read timeout is 20 s. Subclasses can adjust the builder in
      // onCreateHttpClient before it is built.
      OkHttpClient httpClient = onCreateHttpClient(
          new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).addInterceptor(this).readTimeout(20, TimeUnit.SECONDS))
          .build();

      Retrofit retrofit = onCreateRetrofit(
          new Retrofit.Builder().baseUrl(getBase()).client(httpClient).addConverterFactory(factory)).build();

      resource = retrofit.create(resourceClass);
    }
  }

  protected AbstractReducer(@Nullable Class<T> resourceClass) {
    this(resourceClass, null);
  }

  protected AbstractReducer() {
    this(null);
  }

  /**
   * On fireOnChanged(uri), the task runs asynchronously and its result goes to callback.onSuccess.
   */
  protected <R> void subscribe(@NonNull String uri, @Nullable DeferFactory.Task<R> task, @NonNull Callback<R> callback) {
    Map<Callback<?>, OnChanged<?>> cbs = onChangedCallbacks.get(uri);
    if (cbs == null) {
      cbs = new HashMap<>();
      onChangedCallbacks.put(uri, cbs);
    }

    cbs.put(callback, new OnChanged<>(task, callback));
  }

  protected void unsubscribe(String uri, Callback<?> callback) {
    Map<Callback<?>, OnChanged<?>> cbs = onChangedCallbacks.get(uri);
    if (cbs == null) {
      cbs = new HashMap<>();
      onChangedCallbacks.put(uri, cbs);
    }

    cbs.remove(callback);
  }

  /**
   * Does nothing for a URI that has no subscribers.
   */
  protected void fireOnChanged(String uri) {
    Map<Callback<?>, OnChanged<?>> cbs = onChangedCallbacks.get(uri);
    if (cbs != null) {
      for (OnChanged<?> cb : cbs.values()) {
        cb.onChanged();
      }
    }
  }

  /**
   * Collects the deferred requests of one mode so that they run together on commit.
   */
  public static class Trx {

    private String mode;
    private List<Defer<?>> defers;

    void append(Defer<?> defer) {
      defers.add(defer);
    }

    /**
     * The returned request takes defers from the front and runs each loader synchronously. A
     * failure does not stop the remaining ones, and only the last error seen is rethrown, wrapped
     * in a RuntimeException.
     */
    Request<?> commit() {
      return new RequestAdapter<>(() -> {
        Throwable e = null;
        while (defers.size() > 0) {
          try {
            defers.remove(0).loader.doSync();
          } catch (Throwable t) {
            e = t;
          }
        }
        if (e != null) {
          throw new RuntimeException(e);
        }
      });
    }
  }

  <TT> TT assertSuccess(Response response) throws IOException {
    // A response outside the 2xx range becomes an IOException carrying the HTTP code, or -1 when
    // there is no raw response.
    if (!response.isSuccessful()) {
      throw new IOException("call status code: " + (response.raw() != null ? response.raw().code() : -1));
    }
    // Unchecked cast: the caller's inferred type decides what the body is treated as.
    return (TT) response.body();
  }

  @Override
  public boolean ping() {
    Profiler profiler = new Profiler().start();

    boolean result = false;
    try {
      // Passes the base URL with a timeout argument of 1000 and measures the probe with the
      // profiler.
      result = NetworkUtil.isReachable(getBase(), 1000);
    } catch (NetworkOnMainThreadException e) {
      throw e;
    } catch (Exception e) {
      if (LogHelper.isEnabled(LogHelper.INFO)) {
        LogHelper.log(this, LogHelper.INFO, "ping error: {0}", e.getMessage());
      }
    }

    profiler.out("ping").stop();

    return result;
  }

  public S db() {
    return getDb();
  }

  public S getDb() {
    return db;
  }

  public void setDb(S db) {
    this.db = db;
  }

  /**
   * Runs the queued defers under mode "commit". Even if that throws, it calls onTrxFinished and
   * clears trx, so later calls load directly.
   */
  public final void finishTransaction(Callback<?> callback) {
    if (isTransaction()) {
      try {
        call((Request) trx.commit(), (Callback) callback, "commit");
      } finally {
        onTrxFinished(trx);
        trx = null;
      }
    }
  }

  protected void onTrxFinished(Trx trx) {}

  public final boolean isTransaction() {
    return trx != null;
  }

  @NonNull
  @Override
  public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
    okhttp3.Request request = chain.request();
    if (LogHelper.isEnabled(LogHelper.INFO)) {
      LogHelper.log(this, LogHelper.INFO, "> {0}: {1}", request.method(), request.url());
    }

    Profiler profiler = new Profiler().start();
    okhttp3.Response response = chain.proceed(request);
    profiler.out("okhttp call [endpoint: {0}]", request.url()).stop();

    return response;
  }

  protected T getResource() {
    return resource;
  }

  protected <M> Defer<M> call(final Request<M> request, Callback<M> callback) {
    return call(request, callback, "read");
  }

  protected <M> Defer<M> call(final Request<M> request, Callback<M> callback, String mode) {
    // Builds a Defer for the request. It is queued when an open transaction has the same mode and
    // loaded immediately otherwise, and returned in both cases.
    Defer<M> defer = new Reducer.DeferBuilder<M>().from(this).call(callback).after(request).build(false);
    if (trx != null && mode.equals(trx.mode)) {
      trx.append(defer);
    } else {
      defer.load();
    }
    return defer;
  }

  protected String getBase() {
    if (resourceClass == null) {
      return null;
    }
    // Reads the static BASE field of the resource interface through reflection. Reflection errors
    // are passed through Functions.checkedException.
    return Functions.checkedException(() -> String.valueOf(resourceClass.getField("BASE").get(resourceClass)));
  }

  protected Object convertResponse(List<String> value) {
    return value;
  }

  protected Object convertResponse(Map<String, String> value) {
    return value;
  }

  protected OkHttpClient.Builder onCreateHttpClient(OkHttpClient.Builder builder) {
    return builder;
  }

  protected Retrofit.Builder onCreateRetrofit(Retrofit.Builder builder) {
    return builder;
  }

  /**
   * Links a subscription to the defer machinery. onChanged starts the task as a new async defer,
   * and onDone completes the most recently created defer with a value.
   */
  public static class OnChanged<T> implements ch.srf.android.core.defer.Defer.OnDone<T> {

    ch.srf.android.core.defer.Defer<T> defer;
    private DeferFactory.Task<T> task;
    private Callback<T> callback;

    OnChanged(@Nullable DeferFactory.Task<T> task, Callback<T> callback) {
      // An absent task is replaced by one that yields null, so subscribers still receive
      // onSuccess(null) on each change.
      this.task = task != null ? task : () -> null;
      this.callback = callback;
    }

    public void onChanged() {
      defer = DeferFactory.getInstance().forAsyncTask(task).then(v -> callback.onSuccess(v));
    }

    @Override
    public void onDone(T value) {
      defer.done(value);
    }
  }
}
