package ch.srf.android.component.web.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.activity.Referrer;

import java.lang.ref.WeakReference;

/**
 * Watches for a page (e.g. the confirmation after a form was sent): the page itself is shown, and
 * after a delay the fragment loads its own url again, so the form is offered afresh.
 */
public class AutoReloadUriActionHandler extends AbstractUriActionHandler {

    private final String url;
    private final long delayMs;
    private final WeakReference<WebViewFragment> fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param url     the start of the uris that trigger the reload
     * @param delayMs the time the triggering page stays visible
     * @param fragment the fragment to reload
     */
    public AutoReloadUriActionHandler(@NonNull String url, long delayMs, @NonNull WebViewFragment fragment) {
        this.url = url;
        this.delayMs = delayMs;
        this.fragment = new WeakReference<>(fragment);
    }

    @Override
    public boolean canHandleUri(TypedUri typedUri, boolean isRedirect) {
        return typedUri.toString().startsWith(url);
    }

    @Override
    protected boolean onHandleUri(TypedUri typedUri, Context context, Referrer referrer) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            final WebViewFragment webViewFragment = fragment.get();
            if (webViewFragment != null && webViewFragment.isAdded() && webViewFragment.getUrl() != null) {
                webViewFragment.setUrl(webViewFragment.getUrl(), true);
            }
        }, delayMs);
        // Not consumed: the web view shows the triggering page until the reload.
        return false;
    }
}
