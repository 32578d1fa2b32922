/*
 * Extends the platform web view to publish URL changes, report scroll offsets and swallow taps
 * while its client reports a particular state. onConstruct, run by every constructor, creates the
 * property-change support, builds the facade through the configured web factory and registers it
 * as a listener, so each loadUrl reaches the facade as a "url" change. The clients that are set
 * are remembered so their state and references can be read back. A gesture detector sees every
 * touch before the platform view does and can consume it.
 */
package ch.srf.android.component.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.core.view.GestureDetectorCompat;

import ch.srf.android.Srf;
import ch.srf.android.component.web.WebViewFacade;

import java.beans.PropertyChangeSupport;
import java.util.Map;

@SuppressWarnings("deprecation")
public class WebView extends android.webkit.WebView {

    private OnWebViewScrollListener onWebViewScrollListener;
    private PropertyChangeSupport propertyChangeSupport;
    /**
     * Created in onConstruct; dispatchTouchEvent uses it without a null check.
     */
    private GestureDetectorCompat gestureDetector;
    private WebViewClient webViewClient;
    private WebViewFacade webViewFacade;
    private WebChromeClient webChromeClient;

    public WebView(Context context) {
        super(context);
        onConstruct(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onConstruct(context, attrs);
    }

    @TargetApi(21)
    public WebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        onConstruct(context, attrs);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    protected void onConstruct(Context context, AttributeSet attrs) {
        propertyChangeSupport = new PropertyChangeSupport(this);
        // The facade is built before it is registered, so it receives every later "url" change.
        this.webViewFacade = Srf.Configuration.getWebFactory().createWebViewFacadeBuilder(context, this).build();
        propertyChangeSupport.addPropertyChangeListener(webViewFacade);
        this.gestureDetector = new GestureDetectorCompat(context, new LoadingInterceptor());
    }

    public WebViewFacade getWebViewFacade() {
        return webViewFacade;
    }

    public int getWebViewClientState() {
        // A null or non-stateful client yields 0.
        if (webViewClient instanceof StatefulWebViewClient) {
            return ((StatefulWebViewClient) webViewClient).getState();
        } else {
            return 0;
        }
    }

    public WebChromeClient getWebChromeClientCompat() {
        return webChromeClient;
    }

    public WebViewClient getWebViewClientCompat() {
        return webViewClient;
    }

    public void setOnWebViewScrollListener(OnWebViewScrollListener onWebViewScrollListener) {
        this.onWebViewScrollListener = onWebViewScrollListener;
    }

    public OnWebViewScrollListener getOnWebViewScrollListener() {
        return onWebViewScrollListener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        this.webViewClient = client;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With LoadingInterceptor, only the release of a single tap made while the client state is
        // 1 returns true here. That event then never reaches the platform view, so the page does
        // not see the tap's release.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (null != onWebViewScrollListener) {
            // The listener gets only the new offsets; the old ones are dropped.
            onWebViewScrollListener.onScrollChanged(getScrollX(), getScrollY());
        }
    }

    @Override
    public void loadUrl(String url) {
        // The URL is read before and after the load. PropertyChangeSupport fires nothing when both
        // values are equal and non-null, for example when the same address is loaded again.
        String oldValue = getUrl();
        super.loadUrl(url);
        propertyChangeSupport.firePropertyChange("url", oldValue, getUrl());
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        String oldValue = getUrl();
        super.loadUrl(url, additionalHttpHeaders);
        propertyChangeSupport.firePropertyChange("url", oldValue, getUrl());
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        this.webChromeClient = client;
    }

    /**
     * Every callback except onSingleTapUp declines the event, so the tap release is the only event
     * that can be consumed.
     */
    private class LoadingInterceptor implements GestureDetector.OnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return getWebViewClientState() == 1;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }
    }

    /**
     * Implemented by a WebViewClient to expose a state number, which getWebViewClientState reads
     * and the tap check compares with 1.
     */
    public interface StatefulWebViewClient {
        int getState();
    }

    /**
     * Receives the horizontal and vertical scroll offsets after each change.
     */
    public interface OnWebViewScrollListener {
        void onScrollChanged(int l, int t);
    }

}
