/*
 * Hosts a web page inside a fragment: it builds a WebViewFacade with JavaScript functions and
 * callbacks, loads a URL or inline HTML, and turns the facade's page-load, page-property and
 * tracking callbacks into ActionListener events posted on a main-thread handler.
 * ConfigurationListeners hook in while the builder, view, menu actions and libraries screen are
 * created. A FragmentDelegate swaps this page for a child WebViewFragment (opened from article or
 * landing-page deeplinks) or for a libraries screen, and each child copies this fragment's
 * settings and inheritable listeners. State that must outlive view recreation (URL, content, font
 * size, scroll position, back stack) lives in the Dto. Loads, JavaScript calls and font changes
 * only reach the page once onCreateView has built the facade.
 */
package ch.srf.android.component.fragment;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.annotation.LayoutRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.analytics.event.cms.ArticleEvent;
import ch.srf.android.analytics.event.cms.ArticleHiddenEvent;
import ch.srf.android.analytics.event.cms.ArticleViewEvent;
import ch.srf.android.component.activity.command.OpenPictureDetails;
import ch.srf.android.component.entity.Gallery;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.fragment.webview.ActionListener;
import ch.srf.android.component.fragment.webview.ConfigurationAdapter;
import ch.srf.android.component.fragment.webview.ConfigurationListener;
import ch.srf.android.component.fragment.webview.action.FontSizeAdapter;
import ch.srf.android.component.fragment.webview.model.AboutLib;
import ch.srf.android.component.util.ProgressAdapter;
import ch.srf.android.component.view.Glasspane;
import ch.srf.android.component.view.WebView;
import ch.srf.android.component.view.holder.DialogViewHolder;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.UriActionDelegate;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.component.web.auth.AuthChain;
import ch.srf.android.component.web.auth.BasicAuth;
import ch.srf.android.component.web.handler.DeeplinkUriActionHandler;
import ch.srf.android.component.web.javascript.FetchMetaData;
import ch.srf.android.component.web.javascript.FetchPageProperties;
import ch.srf.android.component.web.javascript.JSCallback;
import ch.srf.android.component.web.javascript.NativeBridge;
import ch.srf.android.component.web.javascript.ScrollBy;
import ch.srf.android.component.web.javascript.ScrollTo;
import ch.srf.android.component.web.javascript.SetAutoplayEnabled;
import ch.srf.android.component.web.javascript.SetDeviceInfo;
import ch.srf.android.component.web.javascript.SetGalleryPosition;
import ch.srf.android.component.web.javascript.SetProvideImageClickEnabled;
import ch.srf.android.component.web.javascript.SetUuid;
import ch.srf.android.component.web.javascript.SetViewport;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.core.action.AbstractActionAdapter;
import ch.srf.android.core.action.Action;
import ch.srf.android.core.action.MenuItemSync;
import ch.srf.android.core.action.impl.ShareAdapter;
import ch.srf.android.core.activity.FragmentDelegate;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.listener.OnBackPressListener;
import ch.srf.android.core.intf.support.ActivityEventSupport;
import ch.srf.android.core.preference.Prefs;
import ch.srf.android.core.preference.value.FontSize;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.DevMode;
import ch.srf.android.core.util.FragmentUtil;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.JsonAccessor;
import ch.srf.android.core.util.NetworkUtil;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.core.util.XmlAttribute;
import ch.srf.android.deeplink.schema.Acknowledgement;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.LandingPage;

import com.google.gson.JsonObject;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.LibsConfiguration;
import com.mikepenz.aboutlibraries.entity.Library;
import com.mikepenz.aboutlibraries.ui.LibsSupportFragment;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The fragment is its own listener for swipe-to-refresh, WebView scrolling, delegate fragment
 * changes, back presses and the offline dialog button, so all of these call back into this
 * instance.
 */
public class WebViewFragment extends AbstractFragment<WebViewFragment.Dto> implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, WebView.OnWebViewScrollListener,
        FragmentDelegate.OnCurrentFragmentChangedListener,
        OnBackPressListener {


    /**
     * XML attributes read in onInflate; each value is stored into the Dto only when the attribute
     * is present, so the Dto defaults apply otherwise.
     */
    private static final XmlAttribute<Boolean> ATTR_WEBVIEW_NATIVE_SCROLLING       = new XmlAttribute<>("srfWebViewNativeScrolling", "boolean");
    private static final XmlAttribute<String>  ATTR_WEBVIEW_URL                    = new XmlAttribute<>("srfWebViewUrl", "string");
    private static final XmlAttribute<Integer> ATTR_WEBVIEW_MENU                   = new XmlAttribute<>("srfWebViewMenu", "resource");
    private static final XmlAttribute<Integer> ATTR_WEBVIEW_LAYOUT                 = new XmlAttribute<>("srfWebViewLayout", "resource");
    private static final XmlAttribute<Integer> ATTR_WEBVIEW_DIALOG_LAYOUT          = new XmlAttribute<>("srfWebViewDialogLayout", "resource");
    /**
     * Names a ConfigurationListener class that onInflate instantiates by reflection, preferring a
     * constructor that takes a Context.
     */
    private static final XmlAttribute<String>  ATTR_WEBVIEW_CONFIGURATION_ADAPTER_CLASS      = new XmlAttribute<>(
            "srfWebViewConfigurationAdapterClass", "string");
    private static final XmlAttribute<Boolean> ATTR_WEBVIEW_CONFIGURATION_ADAPTER_INHERITABLE = new XmlAttribute<>(
            "srfWebViewConfigurationAdapterInheritable", "boolean");
    /**
     * Dark mode from XML only darkens the WebView when the system is also in night mode, see
     * isDarkModeEnabled.
     */
    private static final XmlAttribute<Boolean> ATTR_WEBVIEW_DARK_MODE = new XmlAttribute<>("srfWebViewDarkMode", "boolean");

    /**
     * Basic-auth entry appended to the AuthChain of every facade this fragment builds; it applies
     * to hosts matching its pattern argument.
     */
    private static final BasicAuth CMS_TEST_BASIC_AUTH = new BasicAuth("YOUR_USERNAME", "YOUR_PASSWORD", ".*test\\.example");
    /**
     * The SetAutoplayEnabled function built in onCreateWebViewFacadeBuilder holds this same
     * instance, so setAutoplayEnabled changes its flag rather than replacing it.
     */
    private final AutoplayValueProvider autoplayValueProvider = new AutoplayValueProvider(false);
    /**
     * Listeners kept by this fragment only; the Inheritable sets are also handed to every child in
     * onCreateChildWebViewFragment. Both kinds are merged by getActionsListeners and
     * getConfigurationListeners.
     */
    private final Set<ActionListener> actionListeners = new HashSet<>();
    private final Set<ConfigurationListener> configurationListeners = new HashSet<>();
    private final Set<ActionListener> actionListenersInheritable = new HashSet<>();
    private final Set<ConfigurationListener> configurationListenersInheritable = new HashSet<>();
    /**
     * Switches between this page, a child WebViewFragment and the libraries screen inside the
     * R.id.srflib_fragment_webview container; the entries are registered in onCreateView.
     */
    private final FragmentDelegate<Fragment> fragmentDelegate = new FragmentDelegate<>(//
            /**/this, R.id.srflib_fragment_webview, false);
    /**
     * Tried in list order by onInterceptUri after all action listeners; addUriActionHandler
     * inserts at the front, so the handler added last is asked first.
     */
    private final List<UriActionDelegate.UriActionHandler> uriActionHandlers = new ArrayList<>();
    /**
     * Debounces page-property fetches while the NestedScrollView scrolls; each scroll event
     * cancels the fetch still pending.
     */
    private final Handler nestedScrollPagePropertiesFetcher = new Handler();
    /**
     * Each entry contributes a resource field and a library name to the libraries screen built in
     * onCreateLibsFragment.
     */
    private final Set<AboutLib> aboutLibs = new HashSet<>();

    /**
     * Random per-instance id passed to the page through SetUuid; page properties and gallery
     * events carrying a different id are ignored, which keeps several WebViewFragments from
     * reacting to each other's pages.
     */
    private final UUID javascriptCallUuid = UUID.randomUUID();
    /**
     * Main-thread handler used to post listener notifications; onDestroyNonRecyclable clears it
     * and sets it to null, which is why most callers check it first.
     */
    private Handler dispatcher = new Handler(Looper.getMainLooper());
    /**
     * Null until onCreateView inflates the layout; view access throughout the class is guarded on
     * it.
     */
    @Nullable
    private ViewHolder viewHolder;
    private WebViewFacade webViewFacade;
    /**
     * isError and isRetry together allow one automatic retry on connectivity changes: onRetry sets
     * isRetry, and the next success or error clears it again.
     */
    private boolean isLoading;
    private boolean isError;
    private boolean isRetry;
    /**
     * Root layout transition captured at the end of onCreateView; reapplied when the font panel
     * toggles and removed before a child page opens.
     */
    private LayoutTransition containerLayoutTransition;
    /**
     * Compares two booleans: the dev-mode item is visible only while the libraries screen is
     * current, and every other item only while it is not. Example: with the libraries screen
     * current, the share item gives (false == true), which is false, so it is hidden.
     */
    private MenuItemSync.Eval menuItemVisibilityEval = (item) -> {
        boolean showDevMode = fragmentDelegate.isCurrent(R.id.srflib_fragment_webview_acknowledgement);
        return R.id.menu_btn_dev_mode == item.getItemId() == showDevMode;
    };
    /**
     * Last tracking payload from the page, replayed through onTrackPageView when the fragment
     * becomes current or starts again.
     */
    private JsonObject metaDataJson;
    /**
     * Latest properties reported by the page for this fragment's uuid; null until the first report
     * arrives.
     */
    private SrfAndroid.WebPageProperties webPageProperties;
    private AnalyticsDelegate analyticsDelegate;

    /**
     * Starts with default Dto values and analytics enabled; onCreate later overlays the fragment
     * arguments.
     */
    public WebViewFragment() {
        setDto(new Dto());
        analyticsDelegate = new AnalyticsDelegateAdapter();
        analyticsDelegate.setEnabled(true);
    }

    public static WebViewFragment newInstance(Context context, Config config) {
        return newInstance(context, config, null);
    }

    /**
     * Packs the Config into arguments that Dto.setFromBundle reads back, where -1 ids mean keep
     * the Dto default. Example: nativeScrolling with layoutResId -1 stores the nested-scrolling
     * layout instead of -1; an explicit layout is kept as given.
     */
    public static WebViewFragment newInstance(@NonNull Context context, @NonNull Config config, @Nullable String url) {

        Bundle bundle = new Bundle();
        bundle.putString("ch.srf.android.component.URL", url);
        bundle.putBoolean("ch.srf.android.component.SWIPE_REFRESH_ENABLED", config.swipeRefreshEnabled);
        if (config.nativeScrolling && config.layoutResId == -1) {
            bundle.putInt("ch.srf.android.component.LAYOUT_RES_ID", R.layout.srflib_fragment_webview_w_nestedscrolling);
        } else {
            bundle.putInt("ch.srf.android.component.LAYOUT_RES_ID", config.layoutResId);
        }
        bundle.putInt("ch.srf.android.component.DIALOG_RES_ID", config.dialogResId);
        bundle.putInt("ch.srf.android.component.MENU_RES_ID", config.menuResId);
        // Not copied into the Dto by setFromBundle; isDarkModeEnabled reads this argument
        // directly.
        bundle.putBoolean("ch.srf.android.component.DARK_MODE", config.darkMode);
        return FragmentUtil.instantiateFragment(context, WebViewFragment.class, bundle);
    }

    /**
     * The eval decides item visibility in onPrepareOptionsMenu; null turns that sync off.
     */
    public void setMenuItemVisibilityEval(MenuItemSync.Eval menuItemVisibilityEval) {
        this.menuItemVisibilityEval = menuItemVisibilityEval;
    }

    /**
     * Enabling resumes an existing WebView at once, and setCurrent then skips onPause and
     * onResume; disabling pauses nothing immediately.
     */
    public void setSuppressPauseWebView(boolean suppressPauseWebView) {
        getDto().setSuppressPauseWebView(suppressPauseWebView);
        if (suppressPauseWebView && viewHolder != null) {
            viewHolder.webView.onResume();
        }
    }

    /**
     * Callers can change enablement or publishing through this delegate; it is created in the
     * constructor and never null.
     */
    @NonNull
    public AnalyticsDelegate getAnalyticsDelegate() {
        return analyticsDelegate;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isSuppressPauseWebView() {
        return getDto().isSuppressPauseWebView();
    }

    public void setErrorDialogEnabled(boolean errorDialogEnabled) {
        getDto().setErrorDialogEnabled(errorDialogEnabled);
    }

    public boolean isErrorDialogEnabled() {
        return getDto().isErrorDialogEnabled();
    }

    /**
     * Turning it on applies the saved size asynchronously as a preference value (fromPreference
     * true), so it is neither saved again nor reported to listeners; a stored -1 means no size was
     * saved and nothing changes.
     */
    public void setUseSavedFontSizeEnabled(boolean useSavedFontSizeEnabled) {
        getDto().setUseSavedFontSizeEnabled(useSavedFontSizeEnabled);
        if (useSavedFontSizeEnabled) {
            Prefs.getPreference(getContext(), FontSize.class).get().then((savedFontSize) -> {
                if (savedFontSize != -1) {
                    setFontSize(savedFontSize, true);
                }
            });
        }
    }

    public boolean isUseSavedFontSizeEnabled() {
        return getDto().isUseSavedFontSizeEnabled();
    }

    public int getLayoutResId() {
        return getDto().getLayoutResId();
    }

    public int getDialogResId() {
        return getDto().getDialogResId();
    }

    public int getMenuResId() {
        return getDto().getMenuResId();
    }

    /**
     * Inserted at index 0, so it takes precedence over every handler added before it.
     */
    public void addUriActionHandler(UriActionDelegate.UriActionHandler uriActionHandler) {
        uriActionHandlers.add(0, uriActionHandler);
    }

    public void addActionListeners(Set<ActionListener> actionListeners) {
        addActionListeners(actionListeners, true);
    }

    /**
     * Inheritable listeners are also passed on to child fragments; both sets feed
     * getActionsListeners, and a listener present in both is called once because the merged copy
     * is a set.
     */
    public void addActionListeners(Set<ActionListener> actionListeners, boolean inheritable) {
        if (inheritable) {
            actionListenersInheritable.addAll(actionListeners);
        } else {
            this.actionListeners.addAll(actionListeners);
        }
    }

    public void addActionListener(ActionListener actionListener) {
        addActionListener(actionListener, true);
    }

    public void addActionListener(ActionListener actionListener, boolean inheritable) {
        if (inheritable) {
            actionListenersInheritable.add(actionListener);
        } else {
            this.actionListeners.add(actionListener);
        }
    }

    /**
     * Note: the result is a copy set, so it cannot be used to add listeners.
     */
    Set<ActionListener> getActionsListeners() {
        Set<ActionListener> copy = new HashSet<>();
        copy.addAll(actionListeners);
        copy.addAll(actionListenersInheritable);
        return copy;
    }

    /**
     * Removes from both sets, since the caller need not know which one holds the listener.
     */
    public void removeActionListener(ActionListener actionListener) {
        actionListeners.remove(actionListener);
        actionListenersInheritable.remove(actionListener);
    }

    public void addConfigurationListeners(Set<ConfigurationListener> configurationListeners) {
        addConfigurationListeners(configurationListeners, true);
    }

    /**
     * Same split as addActionListeners: inheritable configuration listeners are copied into each
     * child created later.
     */
    public void addConfigurationListeners(Set<ConfigurationListener> configurationListeners, boolean inheritable) {
        if (inheritable) {
            configurationListenersInheritable.addAll(configurationListeners);
        } else {
            this.configurationListeners.addAll(configurationListeners);
        }
    }

    /**
     * Note: the result is a copy set, so it cannot be used to add listeners.
     */
    Set<ConfigurationListener> getConfigurationListeners() {
        Set<ConfigurationListener> copy = new HashSet<>();
        copy.addAll(configurationListeners);
        copy.addAll(configurationListenersInheritable);
        return copy;
    }

    public void addConfigurationListener(ConfigurationListener configurationListener) {
        addConfigurationListener(configurationListener, true);
    }

    public void addConfigurationListener(ConfigurationListener configurationListener, boolean inheritable) {
        if (inheritable) {
            configurationListenersInheritable.add(configurationListener);
        } else {
            this.configurationListeners.add(configurationListener);
        }
    }

    /**
     * Children created earlier keep their own copies, because they received the listeners through
     * addAll into their own sets.
     */
    public void clearConfigurationListeners() {
        configurationListeners.clear();
        configurationListenersInheritable.clear();
    }

    public void setUrl(String url) {
        setUrl(url, false);
    }

    /**
     * Stores the URL before loading, so the Dto holds it even without a facade and onCreateView
     * loads it later. invalidateOptionsMenu makes onPrepareOptionsMenu run again for the new page.
     */
    public void setUrl(String url, boolean ignoreCache) {
        getDto().setUrl(url);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        load(getDto().getUrl(), ignoreCache);
    }

    public String getUrl() {
        return getDto().getUrl();
    }

    /**
     * Null until the page reports properties with this fragment's uuid.
     */
    public SrfAndroid.WebPageProperties getWebPageProperties() {
        return webPageProperties;
    }

    /**
     * Picks the first available source: the NestedScrollView when native scrolling is used, then
     * the window scroll reported by the page, then the WebView's own scroll offsets, else (0, 0).
     * Page properties are used even after the facade is gone.
     */
    @NonNull
    public Point getScrollXY() {
        if (viewHolder != null && viewHolder.nestedScrollView != null) {
            return new Point(viewHolder.nestedScrollView.getScrollX(), viewHolder.nestedScrollView.getScrollY());
        }
        if (getWebViewFacade() != null && getWebViewFacade().getWebView() != null) {
            if (getWebPageProperties() != null) {
                return new Point(getWebPageProperties().getWindowScrollX(), getWebPageProperties().getWindowScrollY());
            } else {
                return new Point(getWebViewFacade().getWebView().getScrollX(), getWebViewFacade().getWebView().getScrollY());
            }
        } else if (getWebPageProperties() != null) {
            return new Point(getWebPageProperties().getWindowScrollX(), getWebPageProperties().getWindowScrollY());
        }
        return new Point(0, 0);
    }

    /**
     * Removes the root layout transition so swapping in the child is not animated, gives the child
     * fragment the URL, then makes it current in the delegate.
     */
    public void openChildWebView(URL url) {
        if (viewHolder != null) {
            ((ViewGroup) viewHolder.itemView).setLayoutTransition(null);
        }
        WebViewFragment child = (WebViewFragment) fragmentDelegate.getFragment(R.id.srflib_fragment_webview_child);
        child.setUrl(url.toString());
        fragmentDelegate.setCurrentFragment(R.id.srflib_fragment_webview_child);
    }

    /**
     * Listeners are notified on a later main-loop pass, after the delegate has switched to the
     * libraries screen.
     */
    public void openAboutLibs() {
        fragmentDelegate.setCurrentFragment(R.id.srflib_fragment_webview_acknowledgement);
        WebViewFragment this_ = this;
        dispatcher.post(() -> this_.fireOnOpenAboutLibs());
    }

    /**
     * Descends through nested WebViewFragments so the innermost shown fragment is returned; a
     * fragment of any other type, such as the libraries screen, ends the walk.
     */
    public Fragment getCurrentFragment() {
        if (fragmentDelegate == null) {
            return this;
        }
        Fragment fragment = fragmentDelegate.getCurrentFragment();
        if (fragment == this) {
            return fragment;
        }
        return fragment instanceof WebViewFragment ? ((WebViewFragment) fragment).getCurrentFragment() : fragment;
    }

    /**
     * Marks the Dto with a data URL prefix and keeps the HTML, so checkOnline can load it again;
     * the content is loaded right away only when the facade already exists.
     */
    public void setContent(String content) {
        getDto().setUrl("data:text/html;charset=utf-8;base64,");
        getDto().setContent(content);
        if (getWebViewFacade() != null) {
            getWebViewFacade().loadContent(content, 0L);
        }
    }

    public String getContent() {
        return getDto().getContent();
    }

    public boolean isSwipeRefreshEnabled() {
        return getDto().isSwipeRefreshEnabled();
    }

    public void setSwipeRefreshEnabled(boolean swipeRefreshEnabled) {
        getDto().setSwipeRefreshEnabled(swipeRefreshEnabled);
        onRefreshEnabled();
    }

    /**
     * Load start is reported only when the facade accepts the load; swipe refresh stays off until
     * onRefreshEnabled runs after the success or error.
     */
    void load(String url, boolean ignoreCache) {
        if (getWebViewFacade() != null) {
            if (getWebViewFacade().loadUrl(url, 0L, ignoreCache)) {
                onPageLoadStart();
                if (viewHolder != null && viewHolder.swipeRefreshLayout != null) {
                    viewHolder.swipeRefreshLayout.setEnabled(false);
                }
            }
        }
    }

    /**
     * Reports the load start before reloading so listeners see start before any success or error.
     */
    void reload() {
        if (getWebViewFacade() != null) {
            onPageLoadStart();
            getWebViewFacade().reload(0L);
        }
    }

    /**
     * No-op before onCreateView and after the facade is disposed.
     */
    public void unload() {
        if (getWebViewFacade() != null) {
            getWebViewFacade().unload();
        }
    }

    public void scrollTop() {
        scrollTop(true);
    }

    public void scrollTop(boolean smooth) {
        scrollTo(0, smooth);
    }

    /**
     * With native scrolling the NestedScrollView moves and keeps its x offset; otherwise the page
     * scrolls itself through the injected srfandroidfunctions.scrollTo.
     */
    public void scrollTo(int y, boolean smooth) {
        if (viewHolder != null && viewHolder.nestedScrollView != null) {
            if (smooth) {
                viewHolder.nestedScrollView.smoothScrollTo(viewHolder.nestedScrollView.getScrollX(), y);
            } else {
                viewHolder.nestedScrollView.scrollTo(viewHolder.nestedScrollView.getScrollX(), y);
            }
        } else if (getWebViewFacade() != null) {
            getWebViewFacade().runJavascriptFunction("srfandroidfunctions.scrollTo",//
                    /**/y, smooth);
        }
    }

    /**
     * The id is wrapped in double quotes so it is passed to the JavaScript function as a string
     * literal, e.g. gallery id abc becomes "abc"; position and smoothScroll pass as plain values.
     */
    public void setGalleryPosition(String webGalleryId, int position, boolean smoothScroll) {
        if (getWebViewFacade() != null) {
            getWebViewFacade().runJavascriptFunction("srfandroidfunctions.setGalleryPosition",//
                    /**/'"' + webGalleryId + '"', position, smoothScroll);
        }
    }

    /**
     * Called with true one second after a gallery image click, see onEventBusEvent.
     */
    private void setProvideImageClickEnabled(boolean enabled) {
        if (getWebViewFacade() != null) {
            getWebViewFacade().runJavascriptFunction("srfandroidfunctions.setProvideImageClickEnabled",//
                    /**/enabled);
        }
    }

    /**
     * Updates the shared provider first, so the value is kept even without a facade, then calls
     * setAutoplayEnabled in the page.
     */
    public void setAutoplayEnabled(boolean autoplay) {
        autoplayValueProvider.isAutoplayEnabled = autoplay;
        if (getWebViewFacade() != null) {
            getWebViewFacade().runJavascriptFunction("setAutoplayEnabled", autoplay);
        }
    }

    public int getFontSize() {
        return getDto().getFontSize();
    }

    public void setFontSize(int fontSize) {
        setFontSize(fontSize, false);
    }

    /**
     * Maps a relative size from 0 to the seek bar max onto a text zoom percent: (range + 1) * 10 +
     * fontSize * 10. With the default range 6, size 3 gives 70 + 30 = 100 and size 6 gives 130.
     * Sizes coming from a preference (fromPreference true) are applied but neither reported nor
     * saved, so restoring a size does not write it back.
     */
    public void setFontSize(int fontSize, boolean fromPreference) {
        getDto().setFontSize(fontSize);
        if (getWebViewFacade() != null) {
            if (getWebViewFacade().getTextZoom() != fontSize) {
                // Fallback range when the layout has no seek bar; equals the max set on the seek
                // bar in onCreateView.
                int range = 6;
                if (viewHolder != null && viewHolder.fontAdjustingSeekBar != null) {
                    range = viewHolder.fontAdjustingSeekBar.getMax();
                    viewHolder.fontAdjustingSeekBar.setProgress(fontSize);
                }
                final int scaledFontSize = (range + 1) * 10 + fontSize * 10;
                getWebViewFacade().setTextZoom(scaledFontSize);
                if (!fromPreference) {
                    // Listeners receive both the relative size and the computed zoom percent.
                    dispatcher.post(() -> fireOnFontSizeChanged(fontSize, scaledFontSize));
                    if (isUseSavedFontSizeEnabled()) {
                        Prefs.getPreference(getContext(), FontSize.class).set(fontSize);
                    }
                }
            }
        }
    }

    /**
     * Forwarded to the facade only once it exists; an earlier call has no lasting effect.
     */
    public void setBlockImageLoading(boolean flag) {
        if (getWebViewFacade() != null) {
            getWebViewFacade().setBlockImageLoading(flag);
        }
    }

    /**
     * Returns the new visibility: true when the panel was just shown, false when it was hidden or
     * the layout has no panel. The saved transition is reapplied so the toggle animates even after
     * openChildWebView removed it.
     */
    @SuppressLint("SwitchIntDef")
    public boolean toggleFontAdjustingView() {
        if (viewHolder != null) {
            if (viewHolder.fontAdjustingContainer != null) {
                ((ViewGroup) viewHolder.itemView).setLayoutTransition(containerLayoutTransition);
                if (viewHolder.fontAdjustingContainer.getVisibility() == View.VISIBLE) {
                    viewHolder.fontAdjustingContainer.setVisibility(View.GONE);
                    return false;
                } else {
                    viewHolder.fontAdjustingContainer.setVisibility(View.VISIBLE);
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressLint("SwitchIntDef")
    private void hideFontAdjustingView() {
        if (viewHolder != null) {
            if (viewHolder.fontAdjustingContainer != null) {
                if (viewHolder.fontAdjustingContainer.getVisibility() == View.VISIBLE) {
                    getActionManager().callAction(R.id.menu_btn_font_size);
                }
            }
        }
    }

    /**
     * Null before onCreateView and after onDestroyNonRecyclable disposes the facade.
     */
    public WebViewFacade getWebViewFacade() {
        return this.webViewFacade;
    }

    /**
     * Starts the page-load profiler and resets the error flag. The URI is read now, not inside the
     * posted task, so listeners get the URI as it was at start. While current, the WebView and its
     * content are hidden from accessibility services until the load finishes or fails.
     */
    public void onPageLoadStart() {
        profilerPageLoad.start();
        isLoading = true;
        isError = false;
        if (dispatcher != null) {
            final TypedUri uri = getWebViewFacade().getActualUri();
            dispatcher.post(() -> WebViewFragment.this.fireOnPageLoadStart(uri));
        }
        if (isCurrent() && viewHolder != null) {
            viewHolder.webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Clears error and retry state, hides the offline dialog and re-evaluates swipe refresh. A
     * scroll position saved in onSaveInstanceState is applied once and reset to -1. The page is
     * then asked for its properties, which come back through OnPagePropertiesCallback.
     */
    public void onPageLoadSuccess() {
        isLoading = false;
        isError = false;
        isRetry = false;
        setErrorDialog(false);

        onRefreshEnabled();
        if (dispatcher != null) {
            final TypedUri uri = getWebViewFacade().getActualUri();
            // Listeners get a copy so later Dto changes do not alter what they see; Object.clone
            // copies fields shallowly, so the saved back stack object is shared with the live Dto.
            final Dto lockedDto = (Dto) getDto().clone();
            dispatcher.post(() -> WebViewFragment.this.fireOnPageLoadSuccess(uri, lockedDto));
        }

        // A custom view event replaces the article view event: it is published here on each load,
        // and onTrackPageView then skips its own view event.
        if (getAnalyticsDelegate().isEnabled() && getAnalyticsDelegate().getCustomViewEvent() != null) {
            if (!ContextUtil.isObsolete(getContext())) {
                getAnalyticsDelegate().publish(getAnalyticsDelegate().getCustomViewEvent(), getContext());
            }
        }

        if (getDto().getScrollPosition() != -1) {
            scrollTo(getDto().getScrollPosition(), false);
            getDto().setScrollPosition(-1);
        }
        profilerPageLoad.args(getUrl()).stop();
        if (isCurrent() && viewHolder != null) {
            viewHolder.webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        WebViewFacade.fetchWebPageProperties(getWebViewFacade(), false);
    }

    /**
     * Shows the offline dialog when it is enabled and restores the accessibility that
     * onPageLoadStart turned off.
     */
    public void onPageLoadError(@NonNull WebViewFacade.Error error) {
        isLoading = false;
        isError = true;
        isRetry = false;
        setErrorDialog(true);
        onRefreshEnabled();
        if (dispatcher != null) {
            final TypedUri uri = getWebViewFacade().getActualUri();
            dispatcher.post(() -> WebViewFragment.this.fireOnPageLoadError(uri, error));
        }

        if (isCurrent() && viewHolder != null) {
            viewHolder.webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Results tagged with another uuid are dropped before any state changes.
     */
    protected void onPagePropertiesChanged(SrfAndroid.WebPageProperties webPageProperties) {
        if (!javascriptCallUuid.equals(webPageProperties.getUuid())) {
            return;
        }

        this.webPageProperties = webPageProperties;
        // The page title becomes part of the swipe layout's content description.
        setWebViewContentDescription();

        if (dispatcher != null) {
            dispatcher.post(() -> WebViewFragment.this.fireOnPagePropertiesChanged(webPageProperties));
        }
    }

    /**
     * Stores the payload, sets the fragment title from its title field and rebinds the share
     * action with that title and the weburl field. Listener and analytics output only happen while
     * this fragment is current; currency is checked again inside the posted task because it may
     * change before the task runs.
     */
    protected void onTrackPageView(@NonNull JsonObject jsonObject) {
        this.metaDataJson = jsonObject;

        final JsonAccessor json = new JsonAccessor(metaDataJson);
        final String title = json.getAsString("title");

        setTitle(title);
        // update the title in the share action to be used
        if (getActionManager() != null && getActionManager().hasAction(R.id.menu_btn_share)) {
            String webUrl = json.getAsString("weburl");
            getActionManager().getAction(R.id.menu_btn_share).bind(new WebViewShareable(title, webUrl));
        }

        if (getAnalyticsDelegate().isEnabled()) {
            if (dispatcher != null) {
                dispatcher.post(() -> {
                    if (isCurrent()) {
                        WebViewFragment.this.fireOnTrackPageView(json);
                    }
                });
            }
            if (isCurrent()) {
                // Skipped when a custom view event is set, since onPageLoadSuccess and setCurrent
                // publish that one instead.
                if (getAnalyticsDelegate().getCustomViewEvent() == null) {
                    if (!ContextUtil.isObsolete(getContext())) {
                        getAnalyticsDelegate().publish(new ArticleViewEvent(new ArticleEvent.Dto(title, getUrl(), jsonObject)), getContext());
                    }
                }
            }
        }
    }

    /**
     * Page events are forwarded only with analytics enabled; the article hidden event is skipped
     * when a custom view event is configured, as with page views.
     */
    protected void onTrackPageEvent(JsonObject jsonObject) {
        if (!getAnalyticsDelegate().isEnabled()) {
            return;
        }
        dispatcher.post(() -> {
            if (isCurrent()) {
                WebViewFragment.this.fireOnTrackPageEvent(new JsonAccessor(jsonObject));
            }
        });
        if (isCurrent()) {
            if (getAnalyticsDelegate().getCustomViewEvent() == null) {
                if (!ContextUtil.isObsolete(getContext())) {
                    final JsonAccessor json = new JsonAccessor(jsonObject);
                    final String title = json.getAsString("title");
                    getAnalyticsDelegate().publish(new ArticleHiddenEvent(new ArticleEvent.Dto(title, getUrl(), jsonObject)), getContext());
                }
            }
        }
    }

    /**
     * Action listeners get the first say, then the registered handlers that accept the URI as
     * non-internal; the first true return ends the search. Returns false when nobody handles the
     * URI.
     */
    protected boolean onInterceptUri(TypedUri uri, Context context, Referrer referrer) throws InterruptedException {
        for (ActionListener actionListener : getActionsListeners()) {
            if (actionListener.onInterceptUri(uri, context, referrer)) {
                return true;
            }
        }
        for (UriActionDelegate.UriActionHandler uriActionHandler : uriActionHandlers) {
            if (uriActionHandler.canHandleUri(uri, false)) {
                if (uriActionHandler.doHandleUri(uri, context, referrer)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers the JavaScript functions and callbacks that bind the page to this instance (uuid,
     * meta data, page properties, device info, scrolling, autoplay, gallery, image clicks), maps
     * favicon requests to a null resource, sends URI actions to onInterceptUri through
     * UriHandlerAdapter and reports load results through PageLoaderCallback. The builder is
     * returned unbuilt so onCreateView can let configuration listeners adjust it first.
     */
    protected WebViewFacade.Builder onCreateWebViewFacadeBuilder(android.webkit.WebView webView,
                                                                 @Nullable String url, @Nullable String content) {
        return Srf.Configuration.getWebFactory().createWebViewFacadeBuilder(getContext(), webView)//
                /**/.addJsFunction(new SetUuid(javascriptCallUuid)) //
                /**/.addJsFunction(new FetchMetaData()) //
                /**/.addJsFunction(new SetViewport(), false) //
                /**/.addJsFunction(new FetchPageProperties(), false) //
                /**/.addJsFunction(new SetDeviceInfo(//
                                AppUtil.getDeviceId(webView.getContext()),//
                                Srf.Configuration.getPlaySdkVirtualSite()))//
                /**/.addJsCallback(new NativeBridge(new OnNativeBridgeCallback()))//
                /**/.addJsCallback(new SrfAndroid(new OnPagePropertiesCallback()))//
                /**/.addJsFunction(new ScrollTo(0, true), false) //
                /**/.addJsFunction(new ScrollBy(0, true), false) //
                /**/.addJsFunction(new SetAutoplayEnabled(autoplayValueProvider))//
                /**/.addJsFunction(new SetGalleryPosition(0, true), false) //
                /**/.addJsFunction(new SetProvideImageClickEnabled(true), false) //
                /**/.withResource("(?i)(http|https)://.*fav.ico", null)//
                /**/.withResource("(?i)(http|https)://.*favicon.ico", null)//
                /**/.appendUriActionHandler(new UriHandlerAdapter()) //
                /**/.setPageLoadCallback(new PageLoaderCallback())//
                /**/.authenticate(new AuthChain().append(CMS_TEST_BASIC_AUTH))//
                /**/.load(url).loadContent(content);
    }

    /**
     * Default actions are share, the font-size toggle and the dev-mode entry; configuration
     * listeners may change the set before onCreateView hands it to the action manager.
     */
    protected Set<Action> onCreateMenuActions(String url) {
        final Set<Action> actions = new HashSet<>();

        // The share action's title and URL come from WebViewShareable, which onTrackPageView binds
        // once the page reports its meta data.
        actions.add(new ShareAdapter(getActivity())//
                /**/.title(R.string.webview_action_share_title) //
                /**/.subject(R.string.webview_action_share_subject) //
                /**/.template(R.string.webview_action_share_template) //
                /**/.with("onClick").to(R.id.menu_btn_share));

        ResourceHelper resourceHelper = ContextUtil.getResourceHelper(requireContext());
        // The two colors tint the font-size menu item.
        actions.add(new FontSizeAdapter(this)//
                /**/.tintColor(//
                        /**/resourceHelper.getColor(R.color.srfNeutral800),
                        /**/resourceHelper.getColor(R.color.srfRed600))//
                /**/.with("onClick").to(R.id.menu_btn_font_size));

        // Shown only while dev mode is on, see DevModeActionAdapter.
        actions.add(new DevModeActionAdapter()//
                /**/.with("onClick").to(R.id.menu_btn_dev_mode));

        return actions;
    }

    /**
     * Marks a retry in progress so connectivity events do not start another one before this load
     * ends.
     */
    protected void onRetry() {
        isRetry = true;
        checkOnline();
    }

    /**
     * Refresh is allowed only when it is enabled and the page is at the top; scrollTopEnabled
     * comes from onScrollChanged. Example: enabled but scrolled to y 200 leaves the layout
     * disabled.
     */
    protected void onRefreshEnabled() {
        if (viewHolder != null && viewHolder.swipeRefreshLayout != null) {
            viewHolder.swipeRefreshLayout.setRefreshing(false);
            viewHolder.swipeRefreshLayout.setEnabled(isSwipeRefreshEnabled() && getDto().isScrollTopEnabled());
        }
        setWebViewContentDescription();
    }

    /**
     * Builds the text read by accessibility services: the swipe hint when refresh is enabled, then
     * a newline and the page title when known. Without the hint but with a title, the text starts
     * with the newline; with neither it is empty.
     */
    protected void setWebViewContentDescription() {
        SrfAndroid.WebPageProperties webPageProperties = getWebPageProperties();
        if (viewHolder != null && viewHolder.swipeRefreshLayout != null && !ContextUtil.isObsolete(getContext())) {
            String contentDescription = "";
            ResourceHelper resource = ContextUtil.getResourceHelper(getContext());
            if (isSwipeRefreshEnabled()) {
                contentDescription = resource.getString(R.string.accessibility_webviewfragment_swiperefresh);
            }
            if (webPageProperties != null && webPageProperties.getTitle() != null) {
                contentDescription += '\n' + webPageProperties.getTitle();
            }
            viewHolder.swipeRefreshLayout.setContentDescription(contentDescription);
        }
    }

    /**
     * Each fire method loops over a fresh copy of both listener sets, so a listener may add or
     * remove listeners during its callback without disturbing the loop.
     */
    private void fireOnCurrentFragmentChanged(@NonNull Fragment currentFragment, @Nullable Fragment oldFragment) {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onCurrentFragmentChanged(currentFragment, oldFragment);
        }
    }

    private void fireOnFragmentStart() {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onFragmentStart(this);
        }
    }

    private void fireOnFragmentStop() {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onFragmentStop(this);
        }
    }

    private void fireOnOpenAboutLibs() {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onOpenAboutLibs(getContext());
        }
    }

    private void fireOnOpenDevSettings() {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onOpenDevSettings(getContext());
        }
    }

    private void fireOnDevModeChanged(DevMode oldDevMode, DevMode newDevMode) {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onDevModeChanged(oldDevMode, newDevMode);
        }
    }

    private void fireOnPageLoadStart(TypedUri url) {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onPageLoadStart(url);
        }
    }

    /**
     * Each listener gets both overloads, first the one with the Dto snapshot.
     */
    private void fireOnPageLoadSuccess(TypedUri url, Dto dto) {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onPageLoadSuccess(url, dto);
            actionListener.onPageLoadSuccess(url);
        }
    }

    private void fireOnPageLoadError(TypedUri url, WebViewFacade.Error error) {
        for (ActionListener actionListener : getActionsListeners()) {
            actionListener.onPageLoadFailed(url, error);
        }
    }

    /**
     * Skipped when the facade is already gone, since the URI is read from it.
     */
    private void fireOnPagePropertiesChanged(SrfAndroid.WebPageProperties webPageProperties) {
        if (getWebViewFacade() != null) {
            for (ActionListener actionListener : getActionsListeners()) {
                actionListener.onPagePropertiesChanged(getWebViewFacade().getActualUri(), webPageProperties);
            }
        }
    }

    private void fireOnTrackPageView(JsonAccessor json) {
        if (getWebViewFacade() != null) {
            for (ActionListener actionListener : getActionsListeners()) {
                actionListener.onTrackPageView(getWebViewFacade().getActualUri(), json);
            }
        }
    }

    private void fireOnTrackPageEvent(JsonAccessor json) {
        if (getWebViewFacade() != null) {
            for (ActionListener actionListener : getActionsListeners()) {
                actionListener.onTrackPageEvent(getWebViewFacade().getActualUri(), json);
            }
        }
    }

    private void fireOnFontSizeChanged(int relativeSize, int absoluteSize) {
        if (getWebViewFacade() != null) {
            for (ActionListener actionListener : getActionsListeners()) {
                actionListener.onFontSizeChanged(getWebViewFacade().getActualUri(), relativeSize, absoluteSize);
            }
        }
    }

    /**
     * Configuration listeners receive the mutable action set before it reaches the action manager.
     */
    private void fireOnCreateMenuActions(Set<Action> actions) {
        for (ConfigurationListener actionListener : getConfigurationListeners()) {
            actionListener.onCreateMenuActions(this, getActionManager(), actions);
        }
    }

    private void fireOnConfigurationChanged() {
        for (ConfigurationListener actionListener : getConfigurationListeners()) {
            actionListener.onConfigurationChanged(this, viewHolder);
        }
    }

    private void fireOnViewCreated() {
        for (ConfigurationListener actionListener : getConfigurationListeners()) {
            actionListener.onViewCreated(this, viewHolder);
        }
    }

    private void fireOnBuilderCreated(WebViewFacade.Builder builder) {
        for (ConfigurationListener actionListener : getConfigurationListeners()) {
            actionListener.onBuilderCreated(this, builder);
        }
    }

    private void fireOnCreateLibsFragment(LibsBuilder builder) {
        for (ConfigurationListener actionListener : getConfigurationListeners()) {
            actionListener.onCreateLibsFragment(this, builder);
        }
    }

    /**
     * Loads when there is no URI yet, the URI is a file or the device is online; otherwise shows
     * the offline dialog. Inline content wins over a URL, a missing or blank URI loads the Dto URL
     * bypassing the cache, and anything else reloads. The result reports connectivity only, so it
     * can be false even after a file was loaded.
     */
    private boolean checkOnline() {
        final TypedUri uri = getWebViewFacade().getUri();
        final boolean isOnline = getActivity() != null && NetworkUtil.isConnected(getActivity());
        if (uri == null || uri.isFile() || isOnline) {
            // load the page
            if (viewHolder != null) {
                // Loading happens only inside this branch, i.e. when the layout has a progress
                // bar; the WebView and dialog visibility below are reset either way.
                if (viewHolder.progressBar != null) {
                    if (getContent() != null) {
                        getWebViewFacade().loadContent(getContent(), 0L);
                        viewHolder.progressBar.setVisibility(View.GONE);
                    } else if (uri == null || uri.isBlank()) {
                        load(getUrl(), true);
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        reload();
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                }
                viewHolder.webView.setVisibility(View.VISIBLE);
                viewHolder.dialog.itemView.setVisibility(View.GONE);
            }
        } else {
            // show offline layer
            setErrorDialog(true);
        }
        return isOnline;
    }

    /**
     * When the error dialog is disabled, an error takes the same branch as success and leaves the
     * WebView and progress bar shown.
     */
    private void setErrorDialog(boolean isError) {
        if (viewHolder != null) {
            if (isError && isErrorDialogEnabled()) {
                viewHolder.dialog.itemView.setVisibility(View.VISIBLE);
                viewHolder.webView.setVisibility(View.GONE);
                if (viewHolder.progressBar != null) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            } else {
                viewHolder.dialog.itemView.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);
                if (viewHolder.progressBar != null) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reads the old state before super changes it and acts only on a real change. Becoming current
     * resumes the WebView unless pausing is suppressed and replays page-view tracking, or
     * publishes the custom view event when no payload exists yet; leaving pauses it and hides the
     * font panel. When current and the delegate has no current fragment, this page is registered
     * again as its root entry.
     */
    @Override
    public void setCurrent(boolean current, @Nullable Referrer referrer) {
        boolean isCurrent = isCurrent();
        super.setCurrent(current, referrer);
        if (current != isCurrent) {
            if (current) {
                if (viewHolder != null && !isSuppressPauseWebView()) {
                    viewHolder.webView.onResume();
                }
                if (metaDataJson != null) {
                    onTrackPageView(metaDataJson);
                } else if (getAnalyticsDelegate().isEnabled() && getAnalyticsDelegate().getCustomViewEvent() != null) {
                    if (!ContextUtil.isObsolete(getContext())) {
                        getAnalyticsDelegate().publish(getAnalyticsDelegate().getCustomViewEvent(), getContext());
                    }
                }
            } else if (viewHolder != null) {
                if (!isSuppressPauseWebView()) {
                    viewHolder.webView.onPause();
                }
                if (viewHolder.fontAdjustingContainer != null) {
                    viewHolder.fontAdjustingContainer.setVisibility(View.GONE);
                }
            }
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }

            // register this fragment again if the delegate has no current fragment
            if (isCurrent() && fragmentDelegate.getCurrentFragment() == null) {
                fragmentDelegate.registerFragment(new FragmentDelegate.LazyFragmentEntry(R.id.srflib_fragment_webview, () -> this, getTitle()), isCurrent());
            }
        }
    }

    /**
     * Argument values present in the bundle replace Dto values; absent keys and -1 ids leave them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getDto().setFromBundle(getArguments());
        }
    }

    /**
     * Registers for back presses, notifies listeners, re-applies a saved font size as a preference
     * value and replays page-view tracking when current.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerActivityEvents();
        fireOnFragmentStart();
        if (isUseSavedFontSizeEnabled()) {
            Prefs.getPreference(getContext(), FontSize.class).get().then((savedFontSize) -> {
                if (savedFontSize != -1) {
                    setFontSize(savedFontSize, true);
                }
            });
        }
        if (isCurrent()) {
            if (metaDataJson != null) {
                onTrackPageView(metaDataJson);
            }
        }
    }

    /**
     * Back-press listeners are removed here only when the delegate's current fragment is a
     * WebViewFragment; otherwise they stay until onDestroyNonRecyclable.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (fragmentDelegate.getCurrentFragment() instanceof WebViewFragment) {
            unregisterActivityEvents();
        }
        fireOnFragmentStop();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fireOnConfigurationChanged();
    }

    /**
     * Drops pending posts and nulls the dispatcher so callers that check it stop posting;
     * disposing the facade makes getWebViewFacade return null from here on.
     */
    @Override
    protected void onDestroyNonRecyclable() {
        super.onDestroyNonRecyclable();
        if (dispatcher != null) {
            dispatcher.removeCallbacksAndMessages(null);
            dispatcher = null;
        }
        if (webViewFacade != null) {
            webViewFacade.dispose();
            webViewFacade = null;
        }

        unregisterActivityEvents();
    }

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        // Each optional attribute overrides the matching Dto default only when set in XML.
        final Integer menuResId = ATTR_WEBVIEW_MENU.in(context).from(attrs).get();
        if (menuResId != null) {
            getDto().setMenuResId(menuResId);
        }
        final Integer layoutResId = ATTR_WEBVIEW_LAYOUT.in(context).from(attrs).get();
        if (layoutResId != null) {
            getDto().setLayoutResId(layoutResId);
        }
        final Integer dialogResId = ATTR_WEBVIEW_DIALOG_LAYOUT.in(context).from(attrs).get();
        if (dialogResId != null) {
            getDto().setDialogResId(dialogResId);
        }
        final String adapterClass = ATTR_WEBVIEW_CONFIGURATION_ADAPTER_CLASS.in(context).from(attrs).get();
        if (adapterClass != null) {
            getDto().setConfigurationAdapterClass(adapterClass);
            // Any reflection failure is reported with the class name in the message.
            Functions.checkedException(() -> {
                @SuppressWarnings("unchecked")
                final Class<? extends ConfigurationListener> clazz = (Class<? extends ConfigurationListener>) Class.forName(adapterClass);
                final Constructor<? extends ConfigurationListener> constructor = Functions.uncheckedException(() -> clazz.getConstructor(Context.class),
                        "no constructor with context available", 30003);
                final XmlAttribute<Boolean> inheritable = ATTR_WEBVIEW_CONFIGURATION_ADAPTER_INHERITABLE.in(context).from(attrs);
                // A missing inheritable attribute counts as true, so the adapter is passed to
                // children by default.
                boolean asInheritable = !inheritable.exists() || inheritable.get();
                // When the Context constructor lookup yields null, the no-argument constructor is
                // used instead.
                if (constructor != null) {
                    addConfigurationListener(constructor.newInstance(getContext()), asInheritable);
                } else {
                    addConfigurationListener(clazz.newInstance(), asInheritable);
                }
            }, "failed to instantiate configuration adapter class: " + adapterClass);
        }
        // The XML URL is stored only; the first load happens in onCreateView through checkOnline.
        final String url = ATTR_WEBVIEW_URL.in(context).from(attrs).get();
        if (url != null) {
            getDto().setUrl(url);
        }
        boolean nativeScrolling = false;
        final XmlAttribute<Boolean> nativeScrollingAttr = ATTR_WEBVIEW_NATIVE_SCROLLING.in(context).from(attrs);
        if (nativeScrollingAttr.exists()) {
            Boolean enabled = nativeScrollingAttr.get();
            nativeScrolling = enabled != null && enabled;
        }
        // Native scrolling picks the nested-scrolling layout only when no layout attribute was
        // given.
        if (nativeScrolling && layoutResId == null) {
            getDto().setLayoutResId(R.layout.srflib_fragment_webview_w_nestedscrolling);
        }
        boolean isDarkModeEnabled = false;
        final XmlAttribute<Boolean> darkModeAttr = ATTR_WEBVIEW_DARK_MODE.in(context).from(attrs);
        if (darkModeAttr.exists()) {
            Boolean enabled = darkModeAttr.get();
            isDarkModeEnabled = enabled != null && enabled;
        }
        // Written even when the attribute is absent, so inflation resets dark mode to false unless
        // XML turns it on.
        getDto().setDarkModeEnabled(isDarkModeEnabled);
    }

    /**
     * Re-evaluates dark mode, so a switch of the system night mode turns force-dark on or off for
     * the current WebView.
     */
    @Override
    protected void onConfigurationChanged() {
        super.onConfigurationChanged();
        if (isDarkModeEnabled()) {
            enableDarkMode();
        } else {
            disableDarkMode();
        }
    }

    /**
     * Returns a recycled view unchanged. Otherwise builds the holder, wires scrolling and the font
     * panel, builds the facade, registers menu actions, delegate entries and the deeplink handler,
     * then calls checkOnline for the first load and notifies configuration listeners once
     * everything is wired.
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
                                View convertView) {
        if (convertView != null) {
            return convertView;
        } else {
            viewHolder = new ViewHolder(//
                    /**/inflater.inflate(getLayoutResId(), container, false),
                    /**/inflater.inflate(getDialogResId(), container, false));

            if (viewHolder.content != null) {
                // Any touch on the content closes the font panel; every method returns false, so
                // no event is consumed.
                viewHolder.content.addInterceptor(new Glasspane.Interceptor() {

                    @Override
                    public boolean onMatchChild(View child) {
                        return false;
                    }

                    @Override
                    public boolean onMatchEvent(MotionEvent e) {
                        hideFontAdjustingView();
                        return false;
                    }

                    @Override
                    public boolean onIntercept(View child, MotionEvent e) {
                        return false;
                    }
                });
            }
            if (viewHolder.nestedScrollView != null) {
                // Each scroll first updates refresh eligibility, then schedules one properties
                // fetch 100 ms after the last scroll event.
                viewHolder.nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // fire on scroll changed to get the scrollTopEnabled and swipe refresh enabled updated
                    onScrollChanged(scrollX, scrollY);
                    nestedScrollPagePropertiesFetcher.removeCallbacksAndMessages(null);
                    // debounce fetching the page properties while scrolling
                    nestedScrollPagePropertiesFetcher.postDelayed(() -> {
                        final WebViewFacade facade = getWebViewFacade();
                        if (facade != null) {
                            WebViewFacade.fetchWebPageProperties(facade, false);
                        }
                    }, 100L);
                });
            }
            if (viewHolder.webView instanceof WebView) {
                ((WebView) viewHolder.webView).setOnWebViewScrollListener(this);
            }

            // Applied before the facade is built and loads the first page.
            if (isDarkModeEnabled()) {
                enableDarkMode();
            }

            final WebViewFacade.Builder builder = onCreateWebViewFacadeBuilder(viewHolder.webView, getUrl(), getContent());
            // Configuration listeners may change the builder before it is built.
            fireOnBuilderCreated(builder);
            webViewFacade = builder.build();
            webViewFacade.setProgressBar(viewHolder.progressBar);

            {
                // Copies the facade's URI back so the Dto matches what was actually loaded.
                final TypedUri url = webViewFacade.getUri();
                if (url != null) {
                    getDto().setUrl(url.toString());
                }
            } // so that dto contains current url

            if (viewHolder.swipeRefreshLayout != null) {
                viewHolder.swipeRefreshLayout.setOnRefreshListener(this);
                // Kept off until the first load finishes and onRefreshEnabled decides.
                viewHolder.swipeRefreshLayout.setEnabled(false);
            }
            viewHolder.dialog.dialogMessage.setText(R.string.webview_msg_offline);
            viewHolder.dialog.dialogButton1.setText(R.string.webview_btn_offline_retry);
            viewHolder.dialog.dialogButton1.setOnClickListener(this);
            if (viewHolder.dialog.dialogButton2 != null) {
                viewHolder.dialog.dialogButton2.setVisibility(View.GONE);
            }
            if (viewHolder.fontAdjustingSeekBar != null) {
                // Seven steps from 0 to 6; 3 is also the size used when none is saved, which gives
                // zoom 100.
                viewHolder.fontAdjustingSeekBar.setMax(6);
                viewHolder.fontAdjustingSeekBar.setOnSeekBarChangeListener(new ProgressAdapter((v, progress) -> setFontSize(progress), 3));
            }

            // menu actions
            if (getActionManager() != null) {
                final Set<Action> actions = onCreateMenuActions(getUrl());
                fireOnCreateMenuActions(actions);
                getActionManager().addActions(actions);
                // Saved font sizes are used only when the font-size action exists.
                setUseSavedFontSizeEnabled(getActionManager().hasAction(R.id.menu_btn_font_size));
            }

            // Applied as a preference value so the default is not saved or reported; a stored -1
            // falls back to size 3.
            if (isUseSavedFontSizeEnabled()) {
                Prefs.getPreference(getContext(), FontSize.class).get()
                        .then((savedFontSize) -> setFontSize(savedFontSize != -1 ? savedFontSize : 3, true));
            } else {
                setFontSize(3, true);
            }

            // fragment manager
            fragmentDelegate.setOnCurrentFragmentChangedListener(this);
            // The child and libraries entries get factory methods instead of instances; this page
            // is registered as current only if the fragment already is.
            fragmentDelegate.registerFragment(new FragmentDelegate.LazyFragmentEntry(R.id.srflib_fragment_webview, () -> this, getTitle()), isCurrent());
            fragmentDelegate.registerFragment(new FragmentDelegate.LazyFragmentEntry(R.id.srflib_fragment_webview_child, this::onCreateChildWebViewFragment, null));
            fragmentDelegate.registerFragment(new FragmentDelegate.LazyFragmentEntry(R.id.srflib_fragment_webview_acknowledgement, this::onCreateLibsFragment, null));

            // Added after the handlers registered so far, so it is tried before them.
            addUriActionHandler(onCreateInternalUriActionHandler());

            checkOnline();
            fireOnViewCreated();
            containerLayoutTransition = ((ViewGroup) viewHolder.itemView).getLayoutTransition();
            return viewHolder.itemView;
        }
    }

    /**
     * Acknowledgement deeplinks open the libraries screen, article and landing-page deeplinks open
     * a child page; other deeplinks return false and leave the URI unhandled.
     */
    protected UriActionDelegate.UriActionHandler onCreateInternalUriActionHandler() {
        final DeeplinkUriActionHandler handler = new DeeplinkUriActionHandler();
        handler.setDefault((context, uri) -> false);
        handler.addCustom(Acknowledgement.class, (context, deeplink) -> {
            openAboutLibs();
            return true;
        });
        handler.addCustom(Article.class, (context, deeplink) -> {
            openChildWebView(((Article) deeplink).getUrl());
            return true;
        });
        handler.addCustom(LandingPage.class, (context, deeplink) -> {
            openChildWebView(((LandingPage) deeplink).getUrl());
            return true;
        });

        return handler;
    }

    /**
     * Restores the delegate back stack saved in onSaveInstanceState.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDto().getSavedBackStack() != null) {
            fragmentDelegate.onRestoreBackStack(getDto().getSavedBackStack());
        }
    }

    /**
     * Stores the back stack and vertical scroll in the Dto; onPageLoadSuccess scrolls back to that
     * position once.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        getDto().setSavedBackStack(fragmentDelegate.onSaveBackStack());
        getDto().setScrollPosition(getScrollXY().y);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // A menu id of 0 leaves the existing menu untouched.
        if (getMenuResId() != 0) {
            menu.clear();
            menuInflater.inflate(getMenuResId(), menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menuItemVisibilityEval != null) {
            new MenuItemSync(getActionManager(), menuItemVisibilityEval).sync(menu);
        }
    }

    /**
     * Connectivity changes retry once after an error if no retry is running and the network is
     * back. Gallery clicks and index updates act only while current and only for galleries
     * carrying this fragment's uuid.
     */
    @Override
    public void onEventBusEvent(EventBus.Event event) {
        Context context = getContext();
        if(context == null){
            // when the fragment is detached from the activity, just ignore all event bus messages
            return;
        }
        super.onEventBusEvent(event);
        if ("event.core.connectivityChanged".equals(event.getName())) {
            if (isError && !isRetry && NetworkUtil.isConnected(context)) {
                onRetry();
            }
        } else if ("event.component.web.webGalleryImageClick".equals(event.getName())) {
            if (isCurrent()) {
                try {
                    final Gallery gallery = (Gallery) event.getDto();
                    if (javascriptCallUuid.equals(gallery.getUuid())) {
                        gallery.storeThumbs();
                        // Request code 1 is matched in onActivityResult to move the page's gallery
                        // to the picture shown last.
                        new OpenPictureDetails().withGallery(gallery).bottomToTop().forResult(1).launch(this);
                    }
                } catch (Exception e) {
                    LogHelper.log(this, LogHelper.ERROR, "failed to open picture details: " + e.toString());
                } finally {
                    // Runs in finally so image clicks are enabled again one second later even when
                    // opening the details fails.
                    new Handler().postDelayed(() -> setProvideImageClickEnabled(true), 1000L);
                }
            }
        } else if ("event.component.web.webGalleryIndexUpdate".equals(event.getName())) {
            if (isCurrent()) {
                final Gallery gallery = (Gallery) event.getDto();
                if (javascriptCallUuid.equals(gallery.getUuid())) {
                    setGalleryPosition(gallery.getId(), gallery.getCurrentIndex(), true);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        if (intent != null) {
            if (requestCode == 1) {
                // Position defaults to 0 when the result has no extra.
                final int position = intent.getIntExtra("ch.srf.android.component.POSITION", 0);
                setGalleryPosition(intent.getStringExtra("ch.srf.android.component.CONTENT_ID"), position, true);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The child copies this fragment's layout, dialog, menu, refresh and dark-mode settings and
     * only the inheritable listeners. It also gets adapters that route its view creation and font
     * changes back to this fragment.
     */
    protected WebViewFragment onCreateChildWebViewFragment() {
        WebViewFragment fragment = WebViewFragment.newInstance(getActivity(),//
                new Config()//
                        .swipeRefreshEnabled(isSwipeRefreshEnabled())//
                        .layoutResId(getLayoutResId())//
                        .dialogResId(getDialogResId())//
                        .menuResId(getMenuResId())//
                        .darkMode(isDarkModeEnabled()));
        fragment.addConfigurationListeners(configurationListenersInheritable);
        fragment.addActionListeners(actionListenersInheritable);
        fragment.addConfigurationListener(new ChildConfigurationAdapter());
        fragment.addActionListener(new ChildActionAdapter());
        // Links the child to this fragment as its parent.
        fragment.setParent(this);
        return fragment;
    }

    /**
     * Gives a new child the parent's font size as a preference value, unless no size was ever set
     * (-1).
     */
    protected void onChildViewCreated(WebViewFragment fragment, ViewHolder viewHolder) {
        if (getFontSize() != -1) {
            fragment.setFontSize(getFontSize(), true);
        }
    }

    /**
     * Collects extra library fields and names, clears the libraries screen's stored preferences,
     * and builds the screen with the app name and a version text such as name (Build: code).
     * Configuration listeners may adjust the builder before the fragment is created and wrapped.
     */
    protected Fragment onCreateLibsFragment() {

        Field[] fields = new Field[0];
        String[] libIds = new String[0];
        for (AboutLib library : aboutLibs) {
            fields = ArrayUtils.add(fields, library.getResourceField());
            libIds = ArrayUtils.add(libIds, library.getLibraryName());
        }

        if (getContext() != null) {
            getContext().getSharedPreferences("aboutLibraries", Context.MODE_PRIVATE).edit().clear().apply();
        }

        LibsBuilder builder = new LibsBuilder()//
                /**/.withLicenseShown(true)//
                /**/.withAboutAppName(Srf.Configuration.getAppName()) //
                /**/.withAboutIconShown(true) //
                /**/.withAboutVersionString(//
                        /**/Srf.Configuration.getVersionName() +//
                        /**/" (Build: " + Srf.Configuration.getVersionCode() + ")")//
                /**/.withAboutVersionShown(true) //
                /**/.withFields(ArrayUtils.merge(fields, R.string.class.getFields())) //
                /**/.withAutoDetect(true)//
                /**/.withLibraries(libIds)//
                /**/.withListener(new LibsAdapter(getActivity(), dispatcher))//
                /**/.withUiListener(new LibsUIAdapter());

        fireOnCreateLibsFragment(builder);

        // Options-menu participation is enabled on the libraries fragment before it is wrapped.
        LibsSupportFragment fragment = builder.supportFragment();
        fragment.setHasOptionsMenu(true);
        return LibsWrapperFragment.fragmentFor(fragment);
    }

    /**
     * Gives the libraries view a white background; subclasses may restyle it.
     */
    protected View onCreateLibsView(View view) {
        view.setBackgroundColor(ContextUtil.getResourceHelper(requireContext()).getColor(R.color.white_100));
        return view;
    }

    /**
     * Unregisters first so a repeated onStart does not add this fragment and its delegate twice.
     */
    private void registerActivityEvents() {
        if (getActivity() instanceof ActivityEventSupport) {
            unregisterActivityEvents();
            ActivityEventSupport activity = (ActivityEventSupport) getActivity();
            activity.addOnBackPressListener(this);
            activity.addOnBackPressListener(fragmentDelegate);
        }
    }

    private void unregisterActivityEvents() {
        if (getActivity() instanceof ActivityEventSupport) {
            ActivityEventSupport activity = (ActivityEventSupport) getActivity();
            activity.removeOnBackPressListener(this);
            activity.removeOnBackPressListener(fragmentDelegate);
        }
    }

    /**
     * Example: dark mode requested through arguments while the system is in day mode gives false.
     */
    private boolean isDarkModeEnabled() {
        // Check if app/fragment themes provide dark mode, and if system is on this mode.
        return (getDto().isDarkModeEnabled() || getArguments() != null && getArguments().getBoolean("ch.srf.android.component.DARK_MODE")) && isDarkModeSystemSettingEnabled();
    }

    private boolean isDarkModeSystemSettingEnabled() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Forces dark rendering when the WebView supports it and, where the strategy is supported,
     * limits darkening to the page's own dark theme.
     */
    private void enableDarkMode() {
        if (viewHolder != null) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(viewHolder.webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(viewHolder.webView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }
        }
    }

    private void disableDarkMode() {
        if (viewHolder != null && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(viewHolder.webView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        }
    }

    /**
     * Only y 0 counts as top; any other offset turns swipe refresh off.
     */
    @Override
    public void onScrollChanged(int x, int y) {
        getDto().setScrollTopEnabled(y == 0);
        onRefreshEnabled();
    }

    @Override
    public void onCurrentFragmentChanged(int oldFragmentId, @NonNull Fragment frag, @Nullable Fragment prevFrag, boolean restored) {
        fireOnCurrentFragmentChanged(frag, prevFrag);
    }

    @Override
    public void onClick(View v) {
        // Only the dialog's first button, the retry, is handled.
        if (R.id.srflib_dialog_btn_1 == v.getId()) {
            onRetry();
        }
    }

    @Override
    public void onRefresh() {
        // Ignored once the activity is obsolete.
        if (ContextUtil.isObsolete(getActivity())) {
            return;
        }

        if (getWebViewFacade() != null) {
            onPageLoadStart();

            if (viewHolder != null && viewHolder.swipeRefreshLayout != null) {
                // reset scrollPosTop. don't scroll to the older position
                getDto().setScrollPosition(-1);
                viewHolder.swipeRefreshLayout.setEnabled(false);
            }
            //reload data and get content from server.
            getWebViewFacade().reload(0L, false);
        }
    }

    /**
     * Listeners may consume the press, given whether the WebView has history; otherwise the press
     * counts as handled when back() returns a non-null result.
     */
    @Override
    public boolean onBackPress() {
        final boolean canGoBack = getWebViewFacade().canGoBack();
        for(ActionListener actionListener : getActionsListeners()){
            if(actionListener.onInterceptBackPressed(getUrl(), canGoBack)){
                return true;
            }
        }
        return getWebViewFacade().back() != null;
    }

    /**
     * Started in onPageLoadStart and stopped with the URL in onPageLoadSuccess.
     */
    private final Profiler profilerPageLoad = new Profiler("Profiler/WebViewFragment")//
            .msg("page load finished\t{0}");

    /**
     * Lets callers control whether and how analytics events are published; a non-null custom view
     * event replaces the article view event.
     */
    public interface AnalyticsDelegate {

        void publish(@NonNull AnalyticsEvent<?> analyticsEvent, @NonNull Context context);

        @Nullable
        AnalyticsEvent<?> getCustomViewEvent();

        void setEnabled(boolean enabled);

        boolean isEnabled();
    }

//<editor-fold desc="[ DTO ]">

    static class AnalyticsDelegateAdapter implements AnalyticsDelegate {

        AnalyticsEvent<?> customViewEvent;
        boolean isEnabled;

        @Override
        public void publish(@NonNull AnalyticsEvent<?> analyticsEvent, @NonNull Context context) {
            analyticsEvent.publish(context);
        }

        @Nullable
        @Override
        public AnalyticsEvent<?> getCustomViewEvent() {
            return customViewEvent;
        }

        @Override
        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        @Override
        public boolean isEnabled() {
            return isEnabled;
        }
    }

    /**
     * Serializable fragment state; -1 in fontSize and scrollPosition means not set.
     */
    public static class Dto implements Serializable, Cloneable {

        private int layoutResId = R.layout.srflib_fragment_webview;
        private int dialogResId = R.layout._srflib_dialog;
        private int menuResId = R.menu.webview;
        private int fontSize = -1;
        private int scrollPosition = -1;
        private boolean swipeRefreshEnabled = true;
        private boolean scrollTopEnabled = true;
        private boolean suppressPauseWebView;
        private String url;
        private String content;
        private String configurationAdapterClass;
        private boolean errorDialogEnabled = true;
        private FragmentDelegate.SavedBackStack savedBackStack;
        private boolean useSavedFontSizeEnabled = false;
        private boolean darkModeEnabled = false;

        /**
         * Absent keys and -1 ids keep the current values; dark mode and the remaining fields are
         * not read from the bundle.
         */
        public void setFromBundle(Bundle bundle) {
            Boolean swipeRefreshEnabled = (Boolean) bundle.get("ch.srf.android.component.SWIPE_REFRESH_ENABLED");
            if (swipeRefreshEnabled != null) {
                this.swipeRefreshEnabled = swipeRefreshEnabled;
            }

            Integer layoutResId = (Integer) bundle.get("ch.srf.android.component.LAYOUT_RES_ID");
            if (layoutResId != null && layoutResId != -1) {
                this.layoutResId = layoutResId;
            }

            Integer dialogResId = (Integer) bundle.get("ch.srf.android.component.DIALOG_RES_ID");
            if (dialogResId != null && dialogResId != -1) {
                this.dialogResId = dialogResId;
            }

            Integer menuResId = (Integer) bundle.get("ch.srf.android.component.MENU_RES_ID");
            if (menuResId != null && menuResId != -1) {
                this.menuResId = menuResId;
            }

            String url = bundle.getString("ch.srf.android.component.URL");
            if (url != null) {
                this.url = url;
            }
        }

        public void setConfigurationAdapterClass(String configurationAdapterClass) {
            this.configurationAdapterClass = configurationAdapterClass;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setMenuResId(int menuResId) {
            this.menuResId = menuResId;
        }

        public int getMenuResId() {
            return menuResId;
        }

        public void setLayoutResId(int layoutResId) {
            this.layoutResId = layoutResId;
        }

        public int getLayoutResId() {
            return layoutResId;
        }

        public void setDialogResId(int dialogResId) {
            this.dialogResId = dialogResId;
        }

        public int getDialogResId() {
            return dialogResId;
        }

        public void setScrollTopEnabled(boolean enabled) {
            this.scrollTopEnabled = enabled;
        }

        public boolean isScrollTopEnabled() {
            return scrollTopEnabled;
        }

        public void setSwipeRefreshEnabled(boolean enabled) {
            this.swipeRefreshEnabled = enabled;
        }

        public boolean isSwipeRefreshEnabled() {
            return swipeRefreshEnabled;
        }

        public void setSuppressPauseWebView(boolean suppressPauseWebView) {
            this.suppressPauseWebView = suppressPauseWebView;
        }

        public boolean isSuppressPauseWebView() {
            return suppressPauseWebView;
        }

        public void setErrorDialogEnabled(boolean errorDialogEnabled) {
            this.errorDialogEnabled = errorDialogEnabled;
        }

        public boolean isErrorDialogEnabled() {
            return errorDialogEnabled;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setSavedBackStack(FragmentDelegate.SavedBackStack savedBackStack) {
            this.savedBackStack = savedBackStack;
        }

        public FragmentDelegate.SavedBackStack getSavedBackStack() {
            return savedBackStack;
        }

        public void setScrollPosition(int scrollPosition) {
            this.scrollPosition = scrollPosition;
        }

        public int getScrollPosition() {
            return scrollPosition;
        }

        public void setUseSavedFontSizeEnabled(boolean useSavedFontSizeEnabled) {
            this.useSavedFontSizeEnabled = useSavedFontSizeEnabled;
        }

        public boolean isUseSavedFontSizeEnabled() {
            return useSavedFontSizeEnabled;
        }

        public void setDarkModeEnabled(boolean darkMode) {
            this.darkModeEnabled = darkMode;
        }

        public boolean isDarkModeEnabled() {
            return darkModeEnabled;
        }

        @NonNull
        @Override
        public Object clone() {
            // Object.clone gives a shallow copy, so references such as savedBackStack are shared.
            return Functions.uncheckedException(super::clone);
        }
    }

    /**
     * -1 resource ids mean use the Dto defaults, see setFromBundle.
     */
    public static class Config {

        @MenuRes
        private int menuResId = -1;
        @LayoutRes
        private int layoutResId = -1;
        @LayoutRes
        private int dialogResId = -1;
        private boolean swipeRefreshEnabled = true;
        private boolean nativeScrolling = false;
        private boolean darkMode = false;

        public Config menuResId(@MenuRes int menuResId) {
            this.menuResId = menuResId;
            return this;
        }

        public Config layoutResId(@LayoutRes int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Config dialogResId(@LayoutRes int dialogResId) {
            this.dialogResId = dialogResId;
            return this;
        }

        public Config swipeRefreshEnabled(boolean swipeRefreshEnabled) {
            this.swipeRefreshEnabled = swipeRefreshEnabled;
            return this;
        }

        public Config darkMode(boolean darkMode) {
            this.darkMode = darkMode;
            return this;
        }

    }

    /**
     * Views found by id in the inflated layout; nullable fields are optional parts a layout may
     * leave out.
     */
    public static class ViewHolder {

        @NonNull
        public android.webkit.WebView webView;
        @NonNull
        public DialogViewHolder dialog;
        @Nullable
        public SwipeRefreshLayout swipeRefreshLayout;
        @Nullable
        public ProgressBar progressBar;
        @Nullable
        public View fontAdjustingContainer;
        @Nullable
        public SeekBar fontAdjustingSeekBar;
        @NonNull
        public View itemView;
        @Nullable
        public Glasspane content;
        @Nullable
        public NestedScrollView nestedScrollView;

        /**
         * The dialog view is added into the content Glasspane when the layout has one.
         */
        ViewHolder(View itemView, View dialogView) {
            this.dialog = new DialogViewHolder(dialogView);

            webView = itemView.findViewById(R.id.srflib_fragment_webview_webview);
            swipeRefreshLayout = itemView.findViewById(R.id.srflib_fragment_webview_swiperefresh);
            progressBar = itemView.findViewById(R.id.srflib_fragment_webview_progress);
            fontAdjustingContainer = itemView.findViewById(R.id.srflib_fragment_webview_font_adjusting);
            fontAdjustingSeekBar = itemView.findViewById(R.id.srflib_fragment_webview_font_adjusting_seekbar);

            this.itemView = itemView;
            this.content = itemView.findViewById(R.id.srflib_fragment_webview_content);
            if (content != null) {
                content.addView(dialogView);
            }
            this.nestedScrollView = itemView.findViewById(R.id.srflib_fragment_webview_nestedscrollview);
        }
    }

//</editor-fold>

//<editor-fold desc="[ INTERNAL CLASSES ]">

    static class AutoplayValueProvider {

        boolean isAutoplayEnabled;

        AutoplayValueProvider(boolean autoplay) {
            this.isAutoplayEnabled = autoplay;
        }

        /**
         * Renders the current flag as text, e.g. "true", so the same instance reflects later
         * changes to isAutoplayEnabled.
         */
        @NonNull
        @Override
        public String toString() {
            return Boolean.toString(isAutoplayEnabled);
        }
    }

    static class WebViewShareable implements ShareAdapter.Shareable {

        private final String title;
        private final String url;

        WebViewShareable(String title, String url) {
            this.title = title;
            this.url = url;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public String getWebUrl() {
            return url;
        }

        /**
         * Argument order for the share template: title first, then the web URL.
         */
        @Override
        public Object[] getTemplateArgs() {
            return new Object[]{
                    getTitle(),
                    getWebUrl(),
            };
        }

        @Override
        public String getEventName() {
            return "Share";
        }
    }

//</editor-fold>

//<editor-fold desc="[ DELEGATING CLASSES ]">

    class OnNativeBridgeCallback implements Callback<JSCallback.Result<JsonObject>> {

        @Override
        public void onSuccess(JSCallback.Result<JsonObject> result) {
            // Id 1 is a page view and stores the payload for later replay; id 2 is a page event.
            // Other ids are ignored.
            switch (result.getId()) {
                case 1: // track page view
                    metaDataJson = result.getData();
                    onTrackPageView(result.getData());
                    break;
                case 2: // track page event
                    onTrackPageEvent(result.getData());
                    break;
            }
        }

        @Override
        public void onError(Throwable error) {
            LogHelper.log(this, LogHelper.ERROR, "OnNativeBrdigeCallback", error);
        }

        /**
         * Tied to the fragment's context becoming obsolete.
         */
        @Override
        public boolean isObsolete() {
            return ContextUtil.isObsolete(getContext());
        }
    }

    class OnPagePropertiesCallback implements Callback<JSCallback.Result<SrfAndroid.WebPageProperties>> {

        @Override
        public void onSuccess(JSCallback.Result<SrfAndroid.WebPageProperties> result) {
            // Only id 1 is handled; other ids are ignored.
            switch (result.getId()) {
                case 1: // page properties changed
                    onPagePropertiesChanged(result.getData());
                    break;
            }
        }

        @Override
        public void onError(Throwable error) {
            LogHelper.log(this, LogHelper.ERROR, "OnViewPagePropertiesCallback", error);
        }

        @Override
        public boolean isObsolete() {
            return ContextUtil.isObsolete(getContext());
        }
    }

    class ChildConfigurationAdapter extends ConfigurationAdapter {

        @Override
        public void onViewCreated(WebViewFragment fragment, ViewHolder viewHolder) {
            onChildViewCreated(fragment, viewHolder);
        }
    }

    class UriHandlerAdapter implements UriActionDelegate.UriActionHandler {

        @Override
        public boolean doHandleUri(TypedUri uri, Context context, Referrer referrer) throws InterruptedException {
            return onInterceptUri(uri, context, referrer);
        }

        /**
         * Claims every non-internal URI and leaves internal ones to the other handlers.
         */
        @Override
        public boolean canHandleUri(TypedUri uri, boolean internal) {
            return !internal;
        } // pass by all none internal calls
    }

    class ChildActionAdapter extends ActionAdapter {

        /**
         * When a child changes its size, the parent follows: from preferences if saving is
         * enabled, else the child's relative size, applied as a preference value so it is not
         * reported again.
         */
        @Override
        public void onFontSizeChanged(TypedUri url, int relativeSize, int absoluteSize) {
            if (isUseSavedFontSizeEnabled()) {
                Prefs.getPreference(getContext(), FontSize.class).get().then(integer -> setFontSize(integer, true));
            } else {
                setFontSize(relativeSize, true);
            }
        }
    }

    class LibsUIAdapter implements LibsConfiguration.LibsUIListener {

        @NonNull
        @Override
        public View preOnCreateView(@NonNull View view) {
            // Lets subclasses restyle the libraries view through onCreateLibsView.
            return onCreateLibsView(view);
        }

        @NonNull
        @Override
        public View postOnCreateView(@NonNull View view) {
            return view;
        }
    }

    class LibsAdapter implements LibsConfiguration.LibsListener {

        private final Context context;
        private final Handler dispatcher;
        private int iconClickCount;

        LibsAdapter(Context context, Handler dispatcher) {
            this.context = context;
            this.dispatcher = dispatcher;
        }

        /**
         * Seven icon clicks within about 1.2 seconds toggle dev mode: the first click schedules
         * the count reset, and the seventh stores the flipped mode, shows a toast, notifies
         * listeners, rebuilds the menu and pushes an event. Example: seven clicks between 0 and
         * 1.1 s reach 7 before the reset at 1.2 s.
         */
        @Override
        public void onIconClicked(@NonNull View view) {
            if (iconClickCount == 0) {
                dispatcher.postDelayed(() -> iconClickCount = 0, 1200L);
            }
            DevMode oldDevMode = DevMode.get();
            iconClickCount++;
            if (iconClickCount == 7) {
                switch (oldDevMode) {
                    case On:
                        DevMode.store(DevMode.Off);
                        new Toaster(context).show(R.string.dev_mode_disabled);
                        break;
                    case Off:
                        DevMode.store(DevMode.On);
                        new Toaster(context).show(R.string.dev_mode_enabled);
                        break;
                }
                // The new mode is read after storing, so listeners get both old and new values.
                WebViewFragment.this.dispatcher.post(() -> WebViewFragment.this.fireOnDevModeChanged(oldDevMode, DevMode.get()));
                if (WebViewFragment.this.getActivity() != null) {
                    WebViewFragment.this.getActivity().invalidateOptionsMenu();
                }
                WebViewFragment.this.getEventBus().push("event.core.devModeChanged");
            }
        }

        @Override
        public boolean onIconLongClicked(@NonNull View view) {
            return false;
        }

        @Override
        public boolean onLibraryAuthorClicked(@NonNull View view, @NonNull Library library) {
            return false;
        }

        @Override
        public boolean onLibraryAuthorLongClicked(@NonNull View view, @NonNull Library library) {
            return false;
        }

        @Override
        public boolean onLibraryBottomClicked(@NonNull View view, @NonNull Library library) {
            return false;
        }

        @Override
        public boolean onLibraryBottomLongClicked(@NonNull View view, @NonNull Library library) {
            return false;
        }

        @Override
        public boolean onLibraryContentClicked(@NonNull View view, @NonNull Library library) {
            return false;
        }

        @Override
        public boolean onLibraryContentLongClicked(@NonNull View view, @NonNull Library library) {
            return false;
        }

        @Override
        public boolean onExtraClicked(@NonNull View view, @NonNull Libs.SpecialButton specialButton) {
            return false;
        }
    }

    class PageLoaderCallback implements Callback<android.webkit.WebView> {

        @Override
        public final void onSuccess(android.webkit.WebView webView) {
            onPageLoadSuccess();
        }

        @Override
        public final void onError(Throwable throwable) {
            // Load errors are expected to arrive as WebViewFacade.Error.
            onPageLoadError((WebViewFacade.Error) throwable);
        }

        @Override
        public boolean isObsolete() {
            return ContextUtil.isObsolete(getContext());
        }
    }

    class DevModeActionAdapter extends AbstractActionAdapter<Object, Object> {

        @Override
        public void run() {
            // Listeners decide what opening the dev settings means.
            fireOnOpenDevSettings();
        }

        @Override
        public boolean isVisible() {
            // Visible only while dev mode is on.
            return DevMode.get() == DevMode.On;
        }
    }

//</editor-fold>
}
