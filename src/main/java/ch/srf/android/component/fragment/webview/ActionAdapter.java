/*
 * Provides a do-nothing implementation of ActionListener, so a subclass overrides only the
 * callbacks it cares about. Every void callback is empty. Back presses are never intercepted, and
 * a URI is intercepted only when the private uriInterceptor is set and its doHandleUri returns
 * true.
 */
package ch.srf.android.component.fragment.webview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.UriActionDelegate;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.util.DevMode;
import ch.srf.android.core.util.JsonAccessor;

public class ActionAdapter implements ActionListener {

    @Override
    public void onPageLoadStart(TypedUri uri) {

    }

    @Override
    public void onPageLoadSuccess(TypedUri uri) {

    }

    @Override
    public void onPageLoadSuccess(TypedUri uri, WebViewFragment.Dto dto) {

    }

    @Override
    public void onPageLoadFailed(TypedUri uri, WebViewFacade.Error error) {

    }

    @Override
    public void onFragmentStart(WebViewFragment fragment) {

    }

    @Override
    public void onFragmentStop(WebViewFragment fragment) {

    }

    @Override
    public void onOpenDevSettings(Context context) {

    }

    @Override
    public void onOpenAboutLibs(Context context) {

    }

    @Override
    public void onFontSizeChanged(TypedUri uri, int changePercent, int textSizePercent) {

    }

    @Override
    public void onCurrentFragmentChanged(@NonNull Fragment fragment, @Nullable Fragment previous) {

    }

    @Override
    public void onPagePropertiesChanged(TypedUri uri, SrfAndroid.WebPageProperties properties) {

    }

    @Override
    public boolean onInterceptBackPressed(String type, boolean stopPropagation) {
        // Returning false leaves back-press handling to the caller.
        return false;
    }

    @Override
    public void onTrackPageView(TypedUri uri, JsonAccessor data) {

    }

    @Override
    public void onTrackPageEvent(TypedUri uri, JsonAccessor data) {

    }

    @Override
    public void onDevModeChanged(DevMode old, DevMode mode) {

    }

    /**
     * Stays null unless assigned, and while null onInterceptUri always reports that the URI was
     * not handled.
     */
    private UriActionDelegate.UriActionHandler uriInterceptor;

    @Override
    public boolean onInterceptUri(TypedUri uri, Context context, Referrer referrer) throws InterruptedException {
        // The short-circuit avoids calling a null handler; the handler's own result decides
        // interception, and its InterruptedException passes through unchanged.
        return uriInterceptor != null && uriInterceptor.doHandleUri(uri, context, referrer);
    }
}
