/*
 * Defines the deferred-request machinery the reducers build on. A Request supplies an update step
 * that refreshes local storage and a read step that returns local data. DeferBuilder pairs a
 * Request with a Callback in a Defer and attaches a Loader, which runs the steps on a shared
 * thread pool and retries a timed-out update once when ping() succeeds. The outcome comes back
 * through onPostExecute, where the Defer resolves or rejects, and its state field lets only the
 * first outcome reach the callback.
 */
package ch.srf.android.newsapp.reducer;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.PreparableCallback;
import ch.srf.android.core.util.NetworkBandwidthSampler;
import ch.srf.android.core.util.Profiler;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public interface Reducer {

    /**
     * Called by the Loader after an update times out; true allows one more update attempt.
     */
    boolean ping();

    /**
     * updateLocal refreshes stored data and getLocal reads it. isForcedUpdate true makes the
     * Loader run updateLocal before every read instead of only when the read returns null.
     */
    interface Request<T> {
        void updateLocal() throws IOException;
        T getLocal() throws IOException;
        boolean isForcedUpdate();
    }

    interface UpdateCommand {

        void execute() throws IOException;
    }

    interface GetCommand<T> {

        T execute() throws IOException;
    }

    public static class DeferBuilder<T> {

        private Reducer reducer;
        private Callback<T> callback;
        private Request<T> request;

        public DeferBuilder<T> from(Reducer reducer) {
            this.reducer = reducer;
            return this;
        }

        public DeferBuilder<T> call(Callback<T> callback) {
            this.callback = callback;
            return this;
        }

        public DeferBuilder<T> after(Request<T> request) {
            this.request = request;
            return this;
        }

        /**
         * A Loader is attached to every Defer, but work starts only when autoLoad is true or
         * load() is called later.
         */
        public Defer<T> build(boolean autoLoad) {
            Defer<T> defer = new Defer<T>().request(request).callback(callback);
            defer.builder = this;
            defer.loader = new Loader<T>().from(reducer).with(defer);
            if (autoLoad) defer.load();
            return defer;
        }
    }

    public static class Defer<T> {

        Request<T> request;
        Callback<T> callback;
        Loader<T> loader;

        private DeferBuilder builder;
        /**
         * -1 pending, -2 prepared, 0 resolved, 1 rejected, 2 cancelled. Each method checks the
         * state first, so a second resolve, a reject after a resolve or a resolve after a cancel
         * is ignored.
         */
        private int state = -1;

        void load() {
            if (loader != null)
                loader.run();
        }

        public Defer<T> request(Request<T> request) {
            this.request = request;
            return this;
        }

        public Defer<T> callback(Callback<T> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Only a pending Defer can be cancelled; once it is prepared, cancel no longer interrupts
         * the loader.
         */
        public void cancel() {
            if (state == -1) {
                state = 2;
                if (loader != null)
                    loader.cancel(true);
            }
        }

        /**
         * Runs on the thread executing doAsync, before delivery; a PreparableCallback that is not
         * obsolete may transform the result there.
         */
        public T prepare(T result) {
            if (state == -1) {
                state = -2;
                if (callback instanceof PreparableCallback && !callback.isObsolete())
                    result = (T) ((PreparableCallback) callback).onPrepare(result);
            }
            return result;
        }

        public void resolve(T result) {
            if (state == -1 || state == -2) {
                state = 0;
                // An obsolete callback is skipped, but the state still moves, so the result is
                // dropped for good.
                if (callback != null && !callback.isObsolete())
                    callback.onSuccess(result);
            }
        }

        public void reject(Throwable throwable) {
            if (state == -1 || state == -2) {
                state = 1;
                if (callback != null && !callback.isObsolete())
                    callback.onError(throwable);
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "request: " + request + ", callback: " + callback;
        }
    }

    class Loader<T> extends AsyncTask<Void, Void, T> {

        /**
         * 10 core threads and up to 50, a one-minute idle timeout and 50 queued tasks. When all
         * are full, DiscardOldestPolicy drops the oldest queued loader, whose Defer then gets
         * neither resolve nor reject.
         */
        static ThreadPoolExecutor executor
                = new ThreadPoolExecutor(10, 50, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(50), new ThreadPoolExecutor.DiscardOldestPolicy());

        private Defer<T> defer;
        private Reducer reducer;
        private Throwable error;
        /**
         * Bound to the main looper, so doSync delivers on the main thread as AsyncTask does for
         * onPostExecute.
         */
        private Handler syncCallHandler = new Handler(Looper.getMainLooper());

        Loader<T> from(Reducer reducer) {
            this.reducer = reducer;
            return this;
        }

        Loader<T> with(Defer<T> defer) {
            this.defer = defer;
            return this;
        }

        Loader<T> run() {
            if (LogHelper.INFO == LogHelper.getLogLevel())
                LogHelper.log(this, LogHelper.INFO, "run loader - defer: {0}", defer);

            executeOnExecutor(executor);

            return this;
        }

        /**
         * Runs the work on the calling thread instead of the pool, then posts delivery to the main
         * thread.
         */
        void doSync() {
            T t = doAsync();
            syncCallHandler.post(() -> onPostExecute(t));
        }

        @Override
        protected T doInBackground(Void... params) {
            return doAsync();
        }

        @Override
        protected void onPostExecute(T data) {
            // A cancelled loader delivers nothing; otherwise a set error takes precedence over
            // data.
            if (!isCancelled())
                if (error != null)
                    defer.reject(error);
                else
                    defer.resolve(data);
        }

        private T doAsync() {
            LogHelper.log(this, LogHelper.DEBUG, "start loader");

            T data = null;
            error = null;
            try {
                NetworkBandwidthSampler.getInstance().startSampling();
                // Forced: update, then read. Not forced: read first and update only when the read
                // gives null, so an empty store that yields null triggers one download and a
                // second read.
                if (defer.request.isForcedUpdate()) {
                    updateLocalData();
                    data = fetchLocalData();
                } else {
                    data = fetchLocalData();
                    if (data == null) {
                        updateLocalData();
                        data = fetchLocalData();
                    }
                }

                // Keeps a load useful when a refresh fails but stored data exists: a failed update
                // with three stored items still resolves with them, while null or an empty
                // collection keeps the error and rejects.
                if (error != null && data != null && (!(data instanceof Collection) || ((Collection) data).size() > 0)) {
                    error = null; // error occured during update (maybe 2nd try), but there is some data to show
                }

                // Preparation runs only for results that will be resolved.
                if (error == null) {
                    data = defer.prepare(data);
                }

            } catch (InterruptedException e) {
                LogHelper.log(this, LogHelper.INFO, "interrupted");
            } catch (Throwable e) {
                LogHelper.log(this, LogHelper.WARN, "error fetching data", e.getMessage());
                // Any other failure becomes the rejection error, including one thrown by prepare
                // or a runtime exception from a step.
                error = e;
            } finally {
                NetworkBandwidthSampler.getInstance().stopSampling();
            }
            LogHelper.log(this, LogHelper.DEBUG, "finished loader");

            return data;
        }

        /**
         * Called after each step, so a cancel during a long network call takes effect before the
         * next step.
         */
        private void checkCancelled() throws InterruptedException {
            if (isCancelled()) {
                if (LogHelper.isEnabled(LogHelper.INFO))
                    LogHelper.log(this, LogHelper.INFO, "cancelled");
                throw new InterruptedException();
            }
        }

        private void updateLocalData() throws InterruptedException {
            Request<T> request = defer.request;
            try {
                try {
                    Profiler profiler = new Profiler().start();
                    request.updateLocal();
                    profiler.out("1st update local data").stop();
                    checkCancelled();
                } catch (SocketTimeoutException e) {
                    error = e;

                    if (reducer.ping()) {
                        Profiler profiler = new Profiler().start();
                        request.updateLocal();
                        profiler.out("2nd update local data").stop();
                        checkCancelled();
                        error = null;
                    }
                }
            } catch (IOException e) {
                error = e;
                if (LogHelper.isEnabled(LogHelper.ERROR))
                    LogHelper.log(this, LogHelper.ERROR, "error update data", e);
            }
        }

        private T fetchLocalData() throws InterruptedException {
            Request<T> request = defer.request;
            try {
                Profiler profiler = new Profiler().start();
                T localData = request.getLocal();
                profiler.out("get local data").stop();
                checkCancelled();
                return localData;
            } catch (IOException e) {
                error = e;
                if (LogHelper.isEnabled(LogHelper.ERROR))
                    LogHelper.log(this, LogHelper.ERROR, "error get data", e);
                return null;
            }
        }
    }

    /**
     * Adapts two lambdas to Request. A missing update command makes updateLocal a no-op, and a
     * missing get command makes getLocal return null.
     */
    public class RequestAdapter<T> implements Request<T> {

        private UpdateCommand updateCommand;
        private GetCommand<T> getCommand;
        private boolean forcedUpdate;

        /**
         * Update only and forced, so every load writes and then resolves with null.
         */
        public RequestAdapter(UpdateCommand updateCommand) {
            this(updateCommand, null, true);
        }

        /**
         * Read only and not forced, so a null read leads to a no-op update and a second read.
         */
        public RequestAdapter(GetCommand<T> getCommand) {
            this(null, getCommand, false);
        }

        public RequestAdapter(UpdateCommand updateCommand, GetCommand<T> getCommand, boolean forcedUpdate) {
            this.forcedUpdate = forcedUpdate;
            this.updateCommand = updateCommand;
            this.getCommand = getCommand;
        }

        @Override
        public final void updateLocal() throws IOException {
            if (updateCommand != null)
                updateCommand.execute();
        }

        @Override
        public final T getLocal() throws IOException {
            if (getCommand != null)
                return getCommand.execute();
            return null;
        }

        @Override
        public final boolean isForcedUpdate() {
            return forcedUpdate;
        }
    }
}
