package ch.srf.android.component.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.component.activity.command.ChooseOrCaptureFile;
import ch.srf.android.component.web.javascript.FetchPageProperties;
import ch.srf.android.component.web.javascript.JSCallback;
import ch.srf.android.component.web.javascript.JSFunction;
import ch.srf.android.component.web.javascript.SetViewport;
import ch.srf.android.component.web.resource.OfflineResource;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.util.Compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives one android.webkit.WebView: loads urls (after the url rewrites) and html content, lets the
 * uri action handlers take links, answers HTTP authentication, serves or blocks resources that
 * match a pattern, injects the page scripts and runs the page functions after every page load, and
 * reports the end of each load to the page load callback (an error as {@link Error}).
 * <p>
 * Built by {@link Builder}, which the configured {@link WebFactory} creates. The url given to the
 * builder is the facade's uri; it is loaded by the first reload (or loadUrl).
 */
public class WebViewFacade implements PropertyChangeListener {

    private static final String FETCH_PAGE_PROPERTIES = new FetchPageProperties().getFunctionName();
    private static final String SET_VIEWPORT = new SetViewport().getFunctionName();

    private final Context context;
    private final android.webkit.WebView webView;
    private final UriActionDelegate uriActionDelegate;
    private final Map<String, JSFunction<?>> jsFunctions;
    private final List<JSFunction<?>> jsFunctionsOnPageLoad;
    private final List<JSCallback<?>> jsCallbacks;
    private final Map<Pattern, OfflineResource> resources;
    private final List<UrlRewrite> urlRewrites;
    @Nullable
    private final Auth auth;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    private Callback<android.webkit.WebView> pageLoadCallback;
    @Nullable
    private ProgressBar progressBar;
    @Nullable
    private TypedUri uri;
    @Nullable
    private TypedUri actualUri;
    @Nullable
    private String content;
    private boolean loading;
    @Nullable
    private Error error;
    private boolean disposed;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    protected WebViewFacade(@NonNull Builder builder) {
        this.context = builder.context;
        this.webView = builder.webView;
        this.uriActionDelegate = builder.uriActionDelegate;
        this.jsFunctions = new LinkedHashMap<>(builder.jsFunctions);
        this.jsFunctionsOnPageLoad = new ArrayList<>(builder.jsFunctionsOnPageLoad);
        this.jsCallbacks = new ArrayList<>(builder.jsCallbacks);
        this.resources = new LinkedHashMap<>(builder.resources);
        this.urlRewrites = new ArrayList<>(builder.urlRewrites);
        this.auth = builder.auth;
        this.pageLoadCallback = builder.pageLoadCallback;
        this.content = builder.content;
        if (builder.url != null) {
            this.uri = TypedUri.newInstance(rewrite(builder.url));
        }

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(builder.blockImages);

        webView.setWebViewClient(new FacadeWebViewClient());
        webView.setWebChromeClient(new FacadeWebChromeClient());
        for (JSCallback<?> jsCallback : jsCallbacks) {
            webView.addJavascriptInterface(jsCallback, jsCallback.getJsName());
        }
    }

    /**
     * Asks the page for its properties; the page answers through SrfAndroid. Unless skipViewport is
     * set, the page first gets the viewport of a surrounding nested scroll view (if there is one).
     */
    public static void fetchWebPageProperties(@Nullable WebViewFacade webViewFacade, boolean skipViewport) {
        if (webViewFacade == null || webViewFacade.disposed) {
            return;
        }
        if (!skipViewport) {
            final String viewport = SetViewport.toViewport(webViewFacade.getWebView());
            if (viewport != null) {
                webViewFacade.runJavascriptFunction(SET_VIEWPORT, viewport);
            }
        }
        webViewFacade.runJavascriptFunction(FETCH_PAGE_PROPERTIES);
    }

    public android.webkit.WebView getWebView() {
        return webView;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The uri this facade was asked to load (after rewriting), null when it shows html content or
     * nothing was asked yet.
     */
    @Nullable
    public TypedUri getUri() {
        return uri;
    }

    /**
     * The uri of the page shown now, which differs from getUri once the user followed a link. Before
     * any page started it is getUri, or the blank uri.
     */
    @NonNull
    public TypedUri getActualUri() {
        if (actualUri != null) {
            return actualUri;
        }
        return uri != null ? uri : TypedUri.BLANK_URI;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Loads url (after the url rewrites) after delay ms, bypassing the cache if ignoreCache is set.
     *
     * @return false if nothing can be loaded (no url, or the facade is disposed)
     */
    public boolean loadUrl(@Nullable String url, long delay, boolean ignoreCache) {
        if (disposed || url == null || url.trim().isEmpty()) {
            return false;
        }
        final String target = rewrite(url);
        uri = TypedUri.newInstance(target);
        content = null;
        run(delay, () -> doLoadUrl(target, ignoreCache));
        return true;
    }

    /**
     * Shows html content after delay ms. The facade then has no uri.
     */
    public void loadContent(@Nullable String content, long delay) {
        if (disposed || content == null) {
            return;
        }
        this.content = content;
        this.uri = null;
        run(delay, () -> doLoadContent(content));
    }

    public void reload(long delay) {
        reload(delay, false);
    }

    /**
     * Reloads the page shown; if none was loaded yet, or from the starting point (fromStart), loads
     * the uri (or the content) given to the builder or to loadUrl, afresh from the server. Callers
     * use fromStart to go back to the page they asked for from one the user went on to.
     */
    public void reload(long delay, boolean fromStart) {
        if (disposed) {
            return;
        }
        run(delay, () -> {
            final String current = webView.getUrl();
            if (uri == null && content != null) {
                doLoadContent(content);
            } else if (fromStart || current == null || current.isEmpty() || "about:blank".equals(current)) {
                if (uri != null) {
                    doLoadUrl(uri.toString(), fromStart);
                }
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                error = null;
                webView.reload();
            }
        });
    }

    /**
     * Stops loading and shows a blank page; the uri becomes the blank uri.
     */
    public void unload() {
        if (disposed) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        webView.stopLoading();
        uri = TypedUri.BLANK_URI;
        content = null;
        actualUri = TypedUri.BLANK_URI;
        webView.loadUrl(TypedUri.BLANK_URI.toString());
    }

    public boolean canGoBack() {
        return !disposed && webView.canGoBack();
    }

    /**
     * Goes back in the web view's history.
     *
     * @return the uri gone back to, null if there was nothing to go back to
     */
    @Nullable
    public TypedUri back() {
        if (!canGoBack()) {
            return null;
        }
        String previousUrl = null;
        final WebBackForwardList history = webView.copyBackForwardList();
        if (history != null && history.getCurrentIndex() > 0) {
            final WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - 1);
            previousUrl = item != null ? item.getUrl() : null;
        }
        webView.goBack();
        if (previousUrl != null) {
            actualUri = TypedUri.newInstance(previousUrl);
        }
        return getActualUri();
    }

    /**
     * Calls a page function by its dotted name. A function added to the builder under that name
     * keeps its default arguments for calls with fewer arguments.
     */
    public void runJavascriptFunction(@NonNull String functionName, Object... args) {
        if (disposed) {
            return;
        }
        JSFunction<?> function = jsFunctions.get(functionName);
        if (function == null) {
            function = new JSFunction<Object>(functionName) {
            };
        }
        final JSFunction<?> jsFunction = function;
        run(0L, () -> jsFunction.execute(webView, args));
    }

    /**
     * Adds a script to the page shown.
     *
     * @param base64Script the script, Base64 encoded (as AppUtil.getFileContentFromRaw gives it)
     */
    public void injectJsContent(@Nullable String base64Script) {
        if (disposed || base64Script == null) {
            return;
        }
        final String script = "javascript:(function() {"
                + "var script = document.createElement('script');"
                + "script.type = 'text/javascript';"
                + "script.innerHTML = window.atob('" + base64Script.replaceAll("\\s", "") + "');"
                + "(document.head || document.documentElement).appendChild(script);"
                + "})();";
        run(0L, () -> Compat.evaluateJavascript(webView, script, null));
    }

    /**
     * Hands the html of the page shown to the callback.
     */
    public void getSourceCode(@NonNull Callback<String> callback) {
        if (disposed) {
            return;
        }
        final ValueCallback<String> valueCallback = value -> {
            if (callback.isObsolete()) {
                return;
            }
            try {
                // The script result arrives as a JSON value: a quoted string, or null.
                final JsonElement element = value != null ? JsonParser.parseString(value) : null;
                callback.onSuccess(element != null && element.isJsonPrimitive() ? element.getAsString() : null);
            } catch (RuntimeException e) {
                callback.onError(e);
            }
        };
        run(0L, () -> Compat.evaluateJavascript(webView, "(function() { return document.documentElement.outerHTML; })();", valueCallback));
    }

    public int getTextZoom() {
        return webView.getSettings().getTextZoom();
    }

    /**
     * @param textZoom the text size in percent of the page's own (100)
     */
    public void setTextZoom(int textZoom) {
        webView.getSettings().setTextZoom(textZoom);
    }

    public void setBlockImageLoading(boolean block) {
        webView.getSettings().setBlockNetworkImage(block);
    }

    /**
     * The bar shows the progress of each load and is hidden when the load ended.
     */
    public void setProgressBar(@Nullable ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Follows the "url" property of ch.srf.android.component.view.WebView.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if ("url".equals(event.getPropertyName()) && event.getNewValue() != null) {
            actualUri = TypedUri.newInstance(String.valueOf(event.getNewValue()));
        }
    }

    /**
     * Stops all pending work and calls; the facade does nothing afterwards.
     */
    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
        for (JSCallback<?> jsCallback : jsCallbacks) {
            webView.removeJavascriptInterface(jsCallback.getJsName());
        }
        pageLoadCallback = null;
        progressBar = null;
    }

    /**
     * The url after the first url rewrite whose pattern matches it entirely; {0}, {1}, ... in the
     * rewrite's url take the match and its groups.
     */
    @NonNull
    protected String rewrite(@NonNull String url) {
        for (UrlRewrite urlRewrite : urlRewrites) {
            if (urlRewrite.getPattern() == null || urlRewrite.getUrl() == null) {
                continue;
            }
            final Matcher matcher = Pattern.compile(urlRewrite.getPattern(), Pattern.CASE_INSENSITIVE).matcher(url);
            if (matcher.matches()) {
                String result = urlRewrite.getUrl();
                for (int group = 0; group <= matcher.groupCount(); group++) {
                    final String value = matcher.group(group);
                    result = result.replace("{" + group + "}", value != null ? value : "");
                }
                return result;
            }
        }
        return url;
    }

    private void run(long delay, @NonNull Runnable runnable) {
        if (delay <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.postDelayed(() -> {
                if (!disposed) {
                    runnable.run();
                }
            }, Math.max(0L, delay));
        }
    }

    private void doLoadUrl(@NonNull String url, boolean ignoreCache) {
        webView.getSettings().setCacheMode(ignoreCache ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        error = null;
        actualUri = TypedUri.newInstance(url);
        webView.loadUrl(url);
    }

    private void doLoadContent(@NonNull String content) {
        error = null;
        actualUri = null;
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    /**
     * A link of the page: the uri action handlers may take it; a link that a rewrite changes is
     * loaded rewritten; any other is loaded by the web view itself.
     */
    private boolean onNavigate(@NonNull String url, boolean isRedirect) {
        final String target = rewrite(url);
        if (uriActionDelegate != null && uriActionDelegate.handle(TypedUri.newInstance(target), isRedirect)) {
            return true;
        }
        if (!target.equals(url)) {
            doLoadUrl(target, false);
            return true;
        }
        return false;
    }

    @Nullable
    private WebResourceResponse onRequest(@NonNull String url) {
        for (Map.Entry<Pattern, OfflineResource> resource : resources.entrySet()) {
            if (resource.getKey().matcher(url).matches()) {
                if (resource.getValue() == null) {
                    // blocked
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                return resource.getValue().getResponse();
            }
        }
        return null;
    }

    private void onPageLoaded() {
        for (JSCallback<?> jsCallback : jsCallbacks) {
            if (jsCallback instanceof Injectable) {
                ((Injectable) jsCallback).inject(this);
            }
        }
        for (JSFunction<?> jsFunction : jsFunctionsOnPageLoad) {
            jsFunction.execute(webView);
        }
    }

    private void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A failed page load: the error code of the web view (or the HTTP status), its description and
     * the url of the page.
     */
    public static class Error extends Throwable {

        private final int errorCode;
        private final String failingUrl;

        public Error(int errorCode, @Nullable String description, @Nullable String failingUrl) {
            super(description);
            this.errorCode = errorCode;
            this.failingUrl = failingUrl;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Nullable
        public String getDescription() {
            return getMessage();
        }

        @Nullable
        public String getFailingUrl() {
            return failingUrl;
        }

        @NonNull
        @Override
        public String toString() {
            return "WebViewFacade.Error " + errorCode + ": " + getMessage() + " (" + failingUrl + ")";
        }
    }

    /**
     * Collects the setup of a facade. Every method returns the builder.
     */
    public static class Builder {

        private final Context context;
        private final android.webkit.WebView webView;
        private final UriActionDelegate uriActionDelegate;
        private final Map<String, JSFunction<?>> jsFunctions = new LinkedHashMap<>();
        private final List<JSFunction<?>> jsFunctionsOnPageLoad = new ArrayList<>();
        private final List<JSCallback<?>> jsCallbacks = new ArrayList<>();
        private final Map<Pattern, OfflineResource> resources = new LinkedHashMap<>();
        private final List<UrlRewrite> urlRewrites = new ArrayList<>();
        private Auth auth;
        private Callback<android.webkit.WebView> pageLoadCallback;
        private String url;
        private String content;
        private boolean blockImages;

        public Builder(@NonNull Context context, @NonNull android.webkit.WebView webView, @NonNull UriActionDelegate uriActionDelegate) {
            this.context = context;
            this.webView = webView;
            this.uriActionDelegate = uriActionDelegate;
        }

        /**
         * Adds a page function that runs after every page load.
         */
        public Builder addJsFunction(@NonNull JSFunction<?> jsFunction) {
            return addJsFunction(jsFunction, true);
        }

        /**
         * Adds a page function; runOnPageLoad makes it run after every page load, otherwise it only
         * runs when called through runJavascriptFunction (with its arguments as defaults).
         */
        public Builder addJsFunction(@NonNull JSFunction<?> jsFunction, boolean runOnPageLoad) {
            jsFunctions.put(jsFunction.getFunctionName(), jsFunction);
            if (runOnPageLoad) {
                jsFunctionsOnPageLoad.add(jsFunction);
            }
            return this;
        }

        /**
         * Registers a native object in the page under its JavaScript name; an Injectable one also
         * gets its script injected after every page load.
         */
        public Builder addJsCallback(@NonNull JSCallback<?> jsCallback) {
            jsCallbacks.add(jsCallback);
            return this;
        }

        /**
         * Requests whose url matches regex entirely get the resource, or nothing at all if it is
         * null (blocked). The first matching pattern wins.
         */
        public Builder withResource(@NonNull String regex, @Nullable OfflineResource resource) {
            resources.put(Pattern.compile(regex), resource);
            return this;
        }

        /**
         * Adds a url rewrite, applied to the loaded urls and to the links of the page.
         */
        public Builder withUrlRewrite(@NonNull UrlRewrite urlRewrite) {
            urlRewrites.add(urlRewrite);
            return this;
        }

        /**
         * The handler is asked first (see UriActionDelegate).
         */
        public Builder appendUriActionHandler(@NonNull UriActionDelegate.UriActionHandler handler) {
            uriActionDelegate.appendUriActionHandler(handler);
            return this;
        }

        /**
         * The handler is asked last (see UriActionDelegate).
         */
        public Builder prependUriActionHandler(@NonNull UriActionDelegate.UriActionHandler handler) {
            uriActionDelegate.prependUriActionHandler(handler);
            return this;
        }

        public Builder setPageLoadCallback(@Nullable Callback<android.webkit.WebView> pageLoadCallback) {
            this.pageLoadCallback = pageLoadCallback;
            return this;
        }

        public Builder authenticate(@Nullable Auth auth) {
            this.auth = auth;
            return this;
        }

        public Builder load(@Nullable String url) {
            this.url = url;
            return this;
        }

        public Builder loadContent(@Nullable String content) {
            this.content = content;
            return this;
        }

        public Builder blockImages(boolean blockImages) {
            this.blockImages = blockImages;
            return this;
        }

        public WebViewFacade build() {
            return new WebViewFacade(this);
        }
    }

    private class FacadeWebViewClient extends WebViewClient implements ch.srf.android.component.view.WebView.StatefulWebViewClient {

        @Override
        public int getState() {
            // 1 while a page loads: the web view then ignores taps.
            return loading ? 1 : 0;
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            if (disposed) {
                return;
            }
            loading = true;
            error = null;
            if (url != null) {
                actualUri = TypedUri.newInstance(url);
            }
            setProgressVisible(true);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            if (disposed) {
                return;
            }
            loading = false;
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            if (url != null && !url.startsWith("data:")) {
                actualUri = TypedUri.newInstance(url);
            }
            final Error loadError = error;
            if (loadError == null) {
                onPageLoaded();
            }
            final Callback<android.webkit.WebView> callback = pageLoadCallback;
            if (callback != null && !callback.isObsolete()) {
                if (loadError != null) {
                    callback.onError(loadError);
                } else {
                    callback.onSuccess(view);
                }
            }
            setProgressVisible(false);
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError resourceError) {
            if (request.isForMainFrame()) {
                error = new Error(resourceError.getErrorCode(), String.valueOf(resourceError.getDescription()), request.getUrl().toString());
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            error = new Error(errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                error = new Error(errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            if (disposed || !request.isForMainFrame()) {
                return false;
            }
            return onNavigate(request.getUrl().toString(), request.isRedirect());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            return !disposed && onNavigate(url, false);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
            return onRequest(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
            return onRequest(url);
        }

        @Override
        public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler authHandler, String host, String realm) {
            if (auth != null && auth.authenticate(authHandler, host)) {
                return;
            }
            LogHelper.log(this, LogHelper.WARN, "no authentication for host: {0}", host);
            super.onReceivedHttpAuthRequest(view, authHandler, host, realm);
        }
    }

    private class FacadeWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            if (progressBar != null && !disposed) {
                progressBar.setProgress(newProgress);
            }
        }

        /**
         * A file input of the page: the user picks a file or takes a photo or video.
         */
        @Override
        public boolean onShowFileChooser(android.webkit.WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (disposed) {
                return false;
            }
            return new ChooseOrCaptureFile(filePathCallback::onReceiveValue).launch(context);
        }
    }
}
