package ch.srf.android.component.web;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Central point for the web view setup of the app: the facade builders, the uri action chain each
 * facade starts with, and the typed uris. BuildConfig.WEB_FACTORY names the class that
 * Srf.Configuration creates (with the no-arg constructor, while the application is constructed);
 * an app may subclass it to add handlers or uri types.
 */
public class WebFactory {

    public WebFactory() {
    }

    /**
     * A builder for a facade on webView, whose links go through a new createUriActionDelegate chain.
     */
    @NonNull
    public WebViewFacade.Builder createWebViewFacadeBuilder(@NonNull Context context, @NonNull android.webkit.WebView webView) {
        return new WebViewFacade.Builder(context, webView, createUriActionDelegate(context));
    }

    /**
     * The uri action chain of a facade; empty here, so the web view loads every link itself unless
     * a handler is added.
     */
    @NonNull
    public UriActionDelegate createUriActionDelegate(Context context) {
        return new UriActionDelegate(context);
    }

    @NonNull
    public TypedUri createUri(@NonNull Uri uri) {
        return new TypedUri(uri);
    }
}
