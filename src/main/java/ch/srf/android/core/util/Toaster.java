/*
 * Shows toasts one after another on the main thread: every Toaster posts to one static
 * ToastHolder, which displays a toast for 3 seconds and queues requests that arrive meanwhile,
 * showing the next one when the timer fires. Text is compiled from its StringResource only when
 * its toast is shown.
 */
package ch.srf.android.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.StringRes;

import ch.srf.android.core.helper.AbstractHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * simple wrapper for toast
 */
public class Toaster extends AbstractHelper {

    /**
     * Static, so the queue and the showing flag are shared by all Toaster instances.
     */
    private static ToastHolder toastHolder = new ToastHolder(new Handler(Looper.getMainLooper()));

    private Handler executor;

    public Toaster() {
        this(null);
    }

    public Toaster(Context context) {
        this.executor = new Handler(Looper.getMainLooper());
        setContext(context);
    }

    public void show(@StringRes int resId, Object... args) {
        show(new StringResource(resId, args));
    }

    public void show(String message, Object... args) {
        show(new StringResource(message, args));
    }

    public void show(StringResource text) {
        executor.post(() -> {
            toastHolder.showToast(getContext(), text);
        });
    }

    static class ToastHolder {

        static List<StringResource> queue = new ArrayList<>();

        Handler executor;

        Toast toast;

        boolean show;

        ToastHolder(Handler executor) {
            this.executor = executor;
        }

        /**
         * Called only from runnables on the main looper, so show and queue are touched on a single
         * thread. A queued entry is compiled with the context of the toast whose timer fires, not
         * the context passed with it.
         */
        void showToast(Context context, StringResource resource) {
            if (show) {
                queue.add(resource);
                return;
            }
            toast = Toast.makeText(context, resource.compile(context), Toast.LENGTH_LONG);
            toast.show();
            show = true;
            executor.postDelayed(() -> {
                hideToast();
                if (!queue.isEmpty()) {
                    showToast(context, queue.remove(0));
                }
            }, 3 * 1000);
        }

        void hideToast() {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            show = false;
        }
    }

}
