/*
 * Defines the callbacks a web-view screen uses to report page loading, fragment start and stop,
 * font-size and page-property changes, tracking data and dev-mode switches to its host. Two
 * callbacks return a boolean so the host can claim a back press or a URI, and onInterceptUri may
 * throw InterruptedException.
 */
package ch.srf.android.component.fragment.webview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.util.DevMode;
import ch.srf.android.core.util.JsonAccessor;

public interface ActionListener {

    void onPageLoadStart(TypedUri uri);

    /**
     * Superseded by the overload below, which also passes the fragment's Dto.
     */
    @Deprecated
    void onPageLoadSuccess(TypedUri uri);

    void onPageLoadSuccess(TypedUri uri, WebViewFragment.Dto dto);

    void onPageLoadFailed(TypedUri uri, WebViewFacade.Error description);

    void onFragmentStart(WebViewFragment fragment);

    void onFragmentStop(WebViewFragment fragment);

    void onOpenDevSettings(Context context);

    void onOpenAboutLibs(Context context);

    /**
     * Receives both the change and the resulting text size, each as a percentage.
     */
    void onFontSizeChanged(TypedUri uri, int changePercent, int textSizePercent);

    void onCurrentFragmentChanged(@NonNull Fragment fragment, @Nullable Fragment previous);

    void onPagePropertiesChanged(TypedUri uri, SrfAndroid.WebPageProperties props);

    boolean onInterceptBackPressed(String type, boolean stopPropagation);

    void onTrackPageView(TypedUri uri, JsonAccessor data);

    void onTrackPageEvent(TypedUri uri, JsonAccessor data);

    void onDevModeChanged(DevMode old, DevMode mode);

    boolean onInterceptUri(TypedUri uri, Context context, Referrer referrer) throws InterruptedException;
}
