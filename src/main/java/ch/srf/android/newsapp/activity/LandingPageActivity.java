/*
 * Shows a landing page as a swipeable pager of fragments with a tab strip, built from the
 * navigation item named by the intent's landing page URL. setLandingPageFromIntent reads the
 * intent extras and creates a ViewPagerAdapterBuilder, which either keeps the current
 * ViewPagerAdapter and only selects a named tab, or replaces it and asks a resolver for the item's
 * siblings to fill the new adapter with one page or one tab per sibling. Each page sits in a
 * FragmentHolder that creates its fragment lazily, and OnFragmentCreated applies the initial
 * selection and loads the first web page. The activity and its adapter call each other: the
 * adapter asks the activity for fragments, tab views, toolbar elevation, analytics levels and
 * autoplay, and the activity forwards refresh, font size and configuration events to the adapter.
 * Views are looked up only in onConfigProvided, so adapter binding and the first landing page load
 * happen there, after onCreate has stored the intent and created the first adapter.
 */
package ch.srf.android.newsapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.bean.BeanContext;
import ch.srf.android.component.defer.DeferFactory;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.fragment.webview.ViewPagerController;
import ch.srf.android.component.helper.AnimatorHelper;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.component.web.javascript.SrfAndroid;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.intf.callback.PreparableCallback;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.Environment;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.action.BookmarkAdapter;
import ch.srf.android.newsapp.activity.resolver.NavItemResolver;
import ch.srf.android.newsapp.activity.webview.FlagshipTestWebViewFragment;
import ch.srf.android.newsapp.activity.webview.RlpConfigurationAdapter;
import ch.srf.android.newsapp.application.Application;
import ch.srf.android.newsapp.entity.NavItem;
import ch.srf.android.newsapp.fragment.LpMenuFragment;
import ch.srf.android.newsapp.reducer.BookmarkReducer;
import ch.srf.android.newsapp.reducer.SettingsReducer;
import ch.srf.android.newsapp.util.TransitionBuilder;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Activity hosting the landing page pager; when tabsAsToolbar is set, the tab strip container is
 * moved into the root layout and replaces the action bar as the toolbar.
 */
public class LandingPageActivity extends BaseActivity {

    /**
     * Null until onConfigProvided; several methods check it because they can run before the views
     * exist.
     */
    private ViewHolder viewHolder;
    /**
     * Replaced by setAdapterBuilder whenever the builder decides to rebuild, so other code must
     * not keep a reference to an older adapter.
     */
    private ViewPagerAdapter adapter;
    /**
     * The last builder applied; a new builder keeps it as its previous one so build can tell
     * whether the landing page id changed.
     */
    private ViewPagerAdapterBuilder adapterBuilder;
    /**
     * Stored in onCreate and onNewIntent and consumed by onConfigProvided once the views exist.
     */
    private Intent landingPageIntent;
    private AnimatorHelper.Map animatorMap;
    /**
     * Environment in effect at the last landing page load; a different current value triggers a
     * reset of the logo and tab strip.
     */
    private Environment environment;
    /**
     * Last loaded URL; loading the same URL again returns early without rebuilding anything.
     */
    private String landingPageUrl;
    /**
     * Navigation level from the intent; onDestroy clears analytics levels from here down when it
     * is above 1.
     */
    private int level;
    /**
     * Title of the landing page item's parent, set asynchronously once the resolver answers.
     */
    private String titleOverride;

    /**
     * One shared callback for every autoplay query; it forwards the result to whichever adapter is
     * current and is skipped while no controller is bound.
     */
    private Callback<Boolean> autoPlayEnabledCallback = new Callback2<Boolean>(enabled -> {
        if (adapter != null && adapter.viewPagerController != null) {
            adapter.viewPagerController.setAutoPlayEnabled(enabled);
        }
        return enabled;
    });

    /**
     * Chosen in the constructor; it decides where the tab strip lives and which view getToolbar
     * returns.
     */
    private boolean tabsAsToolbar;

    /**
     * Default activity: tabs below the toolbar and no splash.
     */
    public LandingPageActivity() {
        this(false);
    }

    public LandingPageActivity(boolean tabsAsToolbar) {
        this(tabsAsToolbar, false);
    }

    /**
     * Passes the activity, content and splash layouts to the base class along with the splash
     * flag.
     */
    public LandingPageActivity(boolean tabsAsToolbar, boolean splash) {
        super(R.layout.activity_landing_page,
                R.layout.layout,
                R.layout.splash,
                splash);
        this.tabsAsToolbar = tabsAsToolbar;
    }

    /**
     * Resolver used by the builder: it returns the looked-up item and its siblings only when the
     * item's parent has presentation "menu"; otherwise it returns an empty list, which makes the
     * builder show a single page. Example: an item under a "menu" parent with four children yields
     * a pair of that item and four children, so four tabs.
     */
    @NonNull
    protected ViewPagerAdapterBuilder onCreateViewPagerAdapterBuilder(String landingPageUrl, int level, String breadcrumb) {
        return new ViewPagerAdapterBuilder(landingPageUrl, level, (navItemId, cb) -> {
            BeanConfig.getAppConfigReducer(LandingPageActivity.this).getNavItem(navItemId, new Callback2<>(dto -> {
                if (dto == null || dto.getParent() == null || !"menu".equals(dto.getParent().getPresentation())) {
                    cb.onSuccess(new Pair<>(null, new ArrayList<>()));
                } else {
                    cb.onSuccess(new Pair<>(dto, dto.getParent().getChildren()));
                }
                return dto;
            }));
        });
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void onConstruct() {
        super.onConstruct();
    }

    public String getTitleOverride() {
        return titleOverride;
    }

    /**
     * Does nothing until the first adapter has been created in onCreate.
     */
    public void refreshAll(boolean force) {
        if (adapter != null) {
            adapter.refreshAll(force);
        }
    }
    public void setFontSize(int size) {
        if (adapter != null) {
            adapter.setFontSize(size);
        }
    }
    /**
     * True only after the resolver returned at least one sibling for the current landing page.
     */
    public boolean hasNavigation() {
        return adapter != null && adapter.hasNavigation;
    }
    /**
     * Animated by default.
     */
    public void setTabLayoutVisibility(boolean enable, boolean tabVisible) {
        setTabLayoutVisibility(enable, tabVisible, true);
    }
    public void setViewPagerEnabled(boolean enabled) {
        if (viewHolder != null && viewHolder.viewPager != null) {
            viewHolder.viewPager.setEnabled(enabled);
        }
    }
    /**
     * Returns the holder's fragment, which is null if that page has not been built yet; a pager
     * position past the entries also gives null.
     */
    public AbstractFragment getCurrentPageFragment() {
        if (viewHolder != null && viewHolder.viewPager != null) {
            int position = adapter.viewPager.getCurrentItem();
            if (position < adapter.entries.size()) {
                FragmentHolder holder = adapter.entries.get(position);
                return holder.fragment;
            }
        }
        return null;
    }
    /**
     * handleAnimation is true when either the container or the tab strip must change visibility.
     * Example: enable true, tabVisible false, container GONE and tabs VISIBLE gives true, so the
     * container ends VISIBLE and the tabs GONE.
     */
    public void setTabLayoutVisibility(boolean enable, boolean tabVisible, boolean animated) {
        boolean handleAnimation = enable && viewHolder.tabLayoutContainer.getVisibility() != View.VISIBLE ||
                !enable && viewHolder.tabLayoutContainer.getVisibility() == View.VISIBLE ||
                tabVisible && viewHolder.tabLayout.getVisibility() != View.VISIBLE ||
                !tabVisible && viewHolder.tabLayout.getVisibility() == View.VISIBLE;
        // When nothing needs to change, only a request to show the tabs still runs the
        // show-top-menu transition.
        if (viewHolder.tabLayoutContainer != null && handleAnimation) {
            Runnable end = () -> {
                viewHolder.tabLayoutContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
                viewHolder.tabLayout.setVisibility(tabVisible ? View.VISIBLE : View.GONE);
            };
            // Both views are made visible first so the transition can animate them; their final
            // visibility is set only by the end runnable.
            if (animated) {
                viewHolder.tabLayoutContainer.setVisibility(View.VISIBLE);
                viewHolder.tabLayout.setVisibility(View.VISIBLE);
                animatorMap.start(new TransitionBuilder.TabLayoutParams(enable), end);
            } else end.run();
            // Elevation depends on whether navigation tabs are showing, so it is recalculated
            // after the change.
            setToolbarElevation();
        } else if (tabVisible) {
            animatorMap.start(new TransitionBuilder.ShowTopMenuParams());
        }
    }
    /**
     * Hook for subclasses; fills the given tab view with the item title as both text and content
     * description and returns the same view.
     */
    protected TextView onCreateTabTextView (TextView view, FragmentHolder holder) {
        view.setText(holder.item.getTitle());
        view.setContentDescription(holder.item.getTitle());
        return view;
    }
    /**
     * Tapping the already selected tab triggers the controller's back action instead of
     * reselecting.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        adapter.viewPagerController.onBack();
    }
    /**
     * Chooses the page type by presentation: "menu" gives a menu fragment over a copy of the
     * item's children, "select" a web fragment with the regional layout and no URL, and any other
     * value a web fragment on the blank URI that OnFragmentCreated later points at the item's URL.
     * Web fragments also get the configuration and bookmark listeners and keep their web view
     * running when paused.
     */
    protected AbstractFragment onCreateNewsFragment(NavItem item) {
        AbstractFragment fragment = null;
        FlagshipTestWebViewFragment webViewFragment = null;
        switch (item.getPresentation()) {
            case "menu":
                fragment = LpMenuFragment.newInstance(this, new ArrayList<>(item.getChildren()));
                break;
            case "select":
                fragment = webViewFragment = FlagshipTestWebViewFragment.newInstance(this, R.layout.fragment_regional, null);
                break;
            default:
                fragment = webViewFragment = FlagshipTestWebViewFragment.newInstance(this, -1, TypedUri.BLANK_URI.toString());
                break;
        }
        if (webViewFragment != null) {
            webViewFragment.addConfigurationListener(new RlpConfigurationAdapter(item));
            webViewFragment.addActionListener(new BookmarkAdapter.WebViewActionAdapter(webViewFragment));
            webViewFragment.setSuppressPauseWebView(true);
        }
        if (fragment != null) {
            fragment.setTitle(item.getTitle());
        }
        return fragment;
    }

    /**
     * Only stores the intent; loading waits for setLandingPageFromIntent.
     */
    void setLandingPageIntent(Intent intent) {
        landingPageIntent = intent;
    }

    /**
     * The new builder is chained to the current one before building so build can compare ids;
     * build returns either the same adapter or a fresh one.
     */
    void setAdapterBuilder(ViewPagerAdapterBuilder builder) {
        adapterBuilder = builder.withPrevious(adapterBuilder);
        adapter = adapterBuilder.build(adapter);
    }

    /**
     * Nothing is changed when the activity was opened from a referrer whose first module is
     * "Rubrikenteaser". Otherwise the level of the selected item (or the given level) gets its
     * title and every deeper level up to 4 is cleared. Example: an item at level 2 titled "X" sets
     * level 2 to "X" and levels 3 and 4 to null; a level of 5 or more changes nothing.
     */
    void setBottomMostAnalyticsLevel(int level, @Nullable NavItem selectedItem) {
        if (getLifeCycleHelper().getReferrer() != null &&
                "Rubrikenteaser".equals(getLifeCycleHelper().getReferrer().getModule1())) {
            return;
        }
        String title = selectedItem != null ? selectedItem.getTitle() : null;
        final int lvl = selectedItem != null ? selectedItem.getLevel() : level;
        AnalyticsContext analyticsContext = Srf.Configuration.getAnalyticsContext();
        for (int i = lvl; i < 5; i++) {
            analyticsContext.setLevel(i, i == lvl ? title : null);
        }
    }

    /**
     * Adds the three landing page extras to the parameters the base class handles.
     */
    @Override
    protected String[] getIntentParams() {
        return ArrayUtils.merge(super.getIntentParams(), new String[] {
            "navigationLevel",
            "landingPageUrl",
            "breadcrumb"
        });
    }

    /**
     * Only the last comma-separated breadcrumb is used, so "a,b,c" selects the tab named "c".
     */
    public void setLandingPageFromIntent(Intent intent) {
        int level = 0;
        String url = null;
        String breadcrumb = null;
        if (intent != null) {
            level = intent.getIntExtra("navigationLevel", 0);
            url = intent.getStringExtra("landingPageUrl");
            String[] breadcrumbs = null;
            if (intent.hasExtra("breadcrumb")) {
                breadcrumbs = intent.getStringExtra("breadcrumb").split(",");
            }
            if (breadcrumbs != null) {
                breadcrumb = breadcrumbs[breadcrumbs.length - 1];
            }
        }
        // The same URL again stops here, before the environment check, so a repeated intent
        // neither rebuilds the pager nor resets the tab strip.
        if (landingPageUrl != null && landingPageUrl.equals(url)) {
            return;
        }
        landingPageUrl = url;
        // After an Environment change the logo is reset and the tabs are hidden unless they serve
        // as the toolbar; the builder rebuilds the pages below.
        if (viewHolder != null && !Environment.get().equals(environment)) {
            viewHolder.logo.setTranslationX(0);
            viewHolder.logo.setVisibility(tabsAsToolbar ? View.VISIBLE : View.GONE);
            setTabLayoutVisibility(tabsAsToolbar, false);
        }
        environment = Environment.get();
        this.level = level;
        // The title lookup runs in parallel with the page build, and the title is only replaced
        // when the parent has a non-empty title.
        if (landingPageUrl != null) {
            BeanConfig.getAppConfigReducer(this).getNavItem(landingPageUrl, new Callback2<>(dto -> {
                if (dto != null) {
                    titleOverride = dto.getParent() != null ? dto.getParent().getTitle() : null;
                    if (!TextUtils.isEmpty(titleOverride)) {
                        setTitle(titleOverride);
                    }
                }
                return dto;
            }));
        }
        // Marked as user initiated and chained to the current builder; setAdapterBuilder then
        // decides whether to rebuild or only select the breadcrumb tab.
        setAdapterBuilder(onCreateViewPagerAdapterBuilder(landingPageUrl, level, breadcrumb)
            .in(this)
            .select(breadcrumb)
            .fromUser(true)
            .withPrevious(adapterBuilder));
    }

    /**
     * Always queries the setting once; with observeSettings it also registers observers on both
     * autoplay keys, on each such call, that re-run the query when either changes.
     */
    void setAutoPlayEnabled(boolean observeSettings) {
        SettingsReducer settingsReducer = BeanConfig.getSettingsReducer(this);
        settingsReducer.isAutoPlayEnabled(autoPlayEnabledCallback);
        if (observeSettings) {
            settingsReducer.observeSetting("autoplayEnabled", new Callback2<>(s -> {
                settingsReducer.isAutoPlayEnabled(autoPlayEnabledCallback);
                return s;
            }));
            settingsReducer.observeSetting("autoplayWifiEnabled", new Callback2<>(s -> {
                settingsReducer.isAutoPlayEnabled(autoPlayEnabledCallback);
                return s;
            }));
        }
    }

    /**
     * Does nothing while no page is current.
     */
    void setToolbarElevation() {
        NavItem current = adapter != null ? adapter.getCurrentItem() : null;
        if (current != null) {
            setToolbarElevationFor(current);
        }
    }

    /**
     * The toolbar is flat when navigation tabs sit directly below it, or when the page is a
     * "select" or "menu" page; all other cases restore the default elevation.
     */
    void setToolbarElevationFor(NavItem navItem) {
        if (!tabsAsToolbar && hasNavigation() ||
                "select".equals(navItem.getPresentation()) ||
                "menu".equals(navItem.getPresentation())) {
            setToolbarElevation(0);
        } else {
            restoreToolbarElevation();
        }
    }

    /**
     * With tabs as toolbar the elevation goes to the tab container and the real toolbar stays at
     * 0, so only one shadow is drawn.
     */
    @Override
    public void setToolbarElevation(float elevation) {
        if (viewHolder != null) {
            if (tabsAsToolbar) {
                super.setToolbarElevation(0);
                ViewCompat.setElevation(viewHolder.tabLayoutContainer, elevation);
            } else super.setToolbarElevation(elevation);
        } else {
            super.setToolbarElevation(elevation);
        }
    }

    /**
     * Connectivity changes re-query autoplay because its result can depend on the connection;
     * configuration changes reach the adapter; a region change updates the analytics level from
     * the event's item.
     */
    @Override
    public void onEventBusEvent(EventBus.Event event) {
        super.onEventBusEvent(event);
        switch (event.getName()) {
            case "event.core.connectivityChanged":
                if (isInitialized()) {
                    BeanConfig.getSettingsReducer(this).isAutoPlayEnabled(autoPlayEnabledCallback);
                }
                break;
            case "event.core.activity.configurationChanged":
                adapter.onConfigurationChanged();
                break;
            case "event.srfapp.landingPageSwissRegionChanged":
                NavItem dto = (NavItem)event.getDto();
                setBottomMostAnalyticsLevel(dto.getLevel(), dto);
                break;
        }
    }

    /**
     * With tabs as toolbar the tab container is returned, but only once the views have been looked
     * up.
     */
    @Override
    public View getToolbar() {
        return tabsAsToolbar && viewHolder != null ? viewHolder.tabLayoutContainer : super.getToolbar();
    }

    /**
     * Order matters: views are looked up first, the tab container is moved, the adapter is bound,
     * and the animator map is created before setLandingPageFromIntent, which can call
     * setTabLayoutVisibility and use that map.
     */
    @Override
    public void onConfigProvided(BeanContext beanContext) {
        super.onConfigProvided(beanContext);
        setBackIndicator(true);
        viewHolder = new ViewHolder(this);
        if (tabsAsToolbar) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            // The width and height from before the move are copied onto the params in the new
            // parent, so the container keeps its size at index 0 of the root layout.
            ViewGroup.LayoutParams lp = viewHolder.tabLayoutContainer.getLayoutParams();
            viewHolder.activityLayoutContainer.removeView(viewHolder.tabLayoutContainer);
            viewHolder.rootLayoutContainer.addView(viewHolder.tabLayoutContainer, 0);
            ViewGroup.LayoutParams layoutParams = viewHolder.tabLayoutContainer.getLayoutParams();
            layoutParams.width = lp.width;
            layoutParams.height = lp.height;
        }
        // The logo is shown only when the tabs replace the toolbar.
        viewHolder.logo.setVisibility(tabsAsToolbar ? View.VISIBLE : View.GONE);
        adapter.bindViewPager(viewHolder.viewPager, viewHolder.tabLayout);
        animatorMap = AnimatorHelper.newMap(
                BeanConfig.transitionBuilderBean.get(this).createTabLayoutTransition(),
                BeanConfig.transitionBuilderBean.get(this).createShowTopMenuTransition()
        );
        setLandingPageFromIntent(landingPageIntent);
    }

    /**
     * The first adapter exists before any view is bound; onConfigProvided later binds it and loads
     * the stored intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLandingPageIntent(getIntent());
        super.onCreate(savedInstanceState);
        adapter = new ViewPagerAdapter(this);
    }

    /**
     * Any pending bookmark transaction is finished whenever the activity becomes visible, and the
     * elevation is reapplied for the current page.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (getBeanContext() != null) {
            BookmarkReducer reducer = BeanConfig.bookmarkReducerBean.get(this);
            if (reducer != null) {
                reducer.finishTransaction(new Callback2<>(t -> t));
            }
        }
        setToolbarElevation();
    }

    /**
     * Reapplies the current intent when the Environment changed while this activity was in the
     * back stack.
     */
    @Override
    protected void onResumedFromBackPressed() {
        super.onResumedFromBackPressed();
        if (isInitialized() && !Environment.get().equals(environment)) {
            setLandingPageFromIntent(getIntent());
        }
    }

    /**
     * The intent is always stored, but only applied directly when the activity is already
     * initialised; otherwise onConfigProvided applies it later.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setLandingPageIntent(intent);
        if (isInitialized()) {
            setLandingPageFromIntent(intent);
        }
    }

    /**
     * Below level 2 the analytics levels are left alone; deeper pages clear their own and deeper
     * levels as they close.
     */
    @Override
    protected void onDestroy() {
        if (level > 1) {
            setBottomMostAnalyticsLevel(level, null);
        }
        if (adapter != null) {
            adapter.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Fluent builder that decides whether a new adapter is needed and also receives the resolver's
     * results, writing them into the adapter it created.
     */
    static class ViewPagerAdapterBuilder implements PreparableCallback<Pair<NavItem, Collection<NavItem>>> {

        Context context;
        String id;
        String title;
        int level;
        NavItemResolver navItemResolver;
        boolean fromUser;
        /**
         * Builder applied before this one; its id is compared in build.
         */
        ViewPagerAdapterBuilder previous;
        /**
         * Name of the tab to select when the adapter is kept.
         */
        String selectedItem;
        boolean force;
        /**
         * Adapter created by build that the resolver callbacks fill.
         */
        ViewPagerAdapter newAdapter;

        ViewPagerAdapterBuilder(String id, int level, NavItemResolver resolver) {
            this.id = id;
            this.level = level;
            this.navItemResolver = resolver;
        }

        ViewPagerAdapterBuilder in(Context context) {
            this.context = context;
            return this;
        }

        ViewPagerAdapterBuilder select(String id) {
            this.selectedItem = id;
            return this;
        }

        ViewPagerAdapterBuilder fromUser(boolean fromUser) {
            this.fromUser = fromUser;
            return this;
        }

        ViewPagerAdapterBuilder withPrevious(ViewPagerAdapterBuilder builder) {
            previous = builder;
            return this;
        }

        /**
         * Rebuilds when force is set, when there is no previous builder or its id differs, or when
         * the Environment differs from the one the adapter was created with. Example: previous id
         * "/a", this id "/b" gives a new adapter with tabs cleared and the resolver asked for
         * "/b"; the same id and Environment keep the adapter and only select the tab named by
         * selectedItem.
         */
        ViewPagerAdapter build(ViewPagerAdapter adapter) {
            boolean env = !Environment.get().equals(adapter.environment);
            boolean id = previous == null || !Objects.equals(this.id, previous.id);
            if (force || id || env) {
                newAdapter = adapter.newInstance();
                if (context instanceof Activity && title != null) {
                    ((Activity) context).setTitle(title);
                }
                // A new id drops the old tabs; an Environment-only change keeps them but makes the
                // next setLandingPages recompute the tab mode.
                if (id) {
                    newAdapter.resetLandingPages();
                } else if (env) {
                    newAdapter.requestInvalidateTabLayout();
                }
                adapter.dispose();
                // The resolver may answer later; its result goes through onSuccess or onError into
                // newAdapter, which is returned already bound to the pager.
                navItemResolver.getNavItems(this.id, this);
                return newAdapter;
            }
            if (adapter != null && selectedItem != null) {
                int position = adapter.getItemPositionByName(selectedItem);
                adapter.select(position, null);
            }
            return adapter;
        }

        @Override
        public void onSuccess(Pair<NavItem, Collection<NavItem>> pair) {
            if (pair.second.size() == 0) {
                newAdapter.setHasNavigation(false);
                newAdapter.setSingleLandingPage(id, title, level);
            } else {
                newAdapter.setHasNavigation(true);
                newAdapter.setLandingPages(new ArrayList<>(pair.second), pair.first);
            }
        }

        @Override
        public void onError(Throwable t) {
            newAdapter.setSingleLandingPage(id, title, level);
            if (newAdapter.viewPager != null) {
                newAdapter.viewPager.setCurrentItem(0);
            }
        }

        /**
         * Passes the result through unchanged.
         */
        @Override
        public Pair<NavItem, Collection<NavItem>> onPrepare(Pair<NavItem, Collection<NavItem>> pair) {
            return pair;
        }

        /**
         * Tied to the context: the callback counts as obsolete once ContextUtil considers the
         * context obsolete.
         */
        @Override
        public boolean isObsolete() {
            return ContextUtil.isObsolete(context);
        }
    }

    /**
     * One pager slot: the nav item, how to build its fragment, the built fragment, links to
     * neighbouring slots set by setLandingPages, and one-time selection flags read by
     * OnFragmentCreated.
     */
    static class FragmentHolder implements ViewPagerController.FragmentHolder {
        interface FragmentBuilder {
            AbstractFragment build(NavItem item);
        }
        NavItem item;
        FragmentBuilder builder;
        AbstractFragment fragment;
        FragmentHolder prev;
        FragmentHolder next;
        int position;
        boolean presetCurrent;
        boolean presetSelect;

        FragmentHolder(FragmentBuilder builder, @NonNull NavItem item, int position, boolean presetCurrent, boolean presetSelect) {
            this.builder = builder;
            this.item = item;
            this.position = position;
            this.presetCurrent = presetCurrent;
            this.presetSelect = presetSelect;
        }

        /**
         * Builds the fragment on first use and again after it was destroyed, attaching a new
         * one-shot creation listener each time.
         */
        public AbstractFragment getFragment() {
            if (fragment == null || fragment.isDestroyed()) {
                fragment = builder.build(item);
                fragment.setOnFragmentCreatedListener(new OnFragmentCreated(this));
            }
            return fragment;
        }

        public String getUrl() {
            return item.getUri();
        }

        public String getTitle() {
            return item.getTitle();
        }
    }

    /**
     * One-shot listener that applies a slot's preset flags when its fragment is created, and for a
     * preselected blank web page waits for the first successful load.
     */
    static class OnFragmentCreated extends ActionAdapter implements AbstractFragment.OnFragmentCreatedListener {
        private WebViewFragment webViewFragment;
        private FragmentHolder fragmentHolder;

        OnFragmentCreated(FragmentHolder holder) {
            this.fragmentHolder = holder;
        }

        /**
         * The listener removes itself so only the first successful load turns on autoplay with
         * settings observers, marks the view important for accessibility and reports the loaded
         * content to the application.
         */
        @Override
        public void onPageLoadSuccess(TypedUri uri) {
            super.onPageLoadSuccess(uri);
            if (webViewFragment != null) {
                webViewFragment.removeActionListener(this);
                LandingPageActivity activity = (LandingPageActivity) webViewFragment.getActivity();
                if (activity != null) {
                    activity.setAutoPlayEnabled(true);
                }
                if (webViewFragment.getView() != null) {
                    webViewFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (webViewFragment.getActivity() != null) {
                    Application app = ((Application)webViewFragment.getActivity().getApplication());
                    app.onContentLoaded(uri);
                }
            }
        }

        /**
         * The creation listener is cleared at once. A preselected web fragment becomes current
         * and, if it still shows the blank URI, loads the item's URL; presetSelect is then cleared
         * so a rebuilt fragment is not preselected again. Every other fragment only gets
         * presetCurrent.
         */
        @Override
        public void onFragmentCreated(AbstractFragment fragment) {
            fragment.setOnFragmentCreatedListener(null);
            if (fragmentHolder.presetSelect && fragment instanceof WebViewFragment) {
                webViewFragment = (WebViewFragment)fragment;
                webViewFragment.setCurrent(true, null);
                if (TypedUri.BLANK_URI.toString().equals(webViewFragment.getUrl())) {
                    // still blank: load the item's url
                    webViewFragment.addActionListener(this);
                    webViewFragment.setUrl(fragmentHolder.item.getUri());
                }
                fragmentHolder.presetSelect = false;
            } else {
                fragment.setCurrent(fragmentHolder.presetCurrent, null);
            }
        }
    }

    /**
     * Pager adapter over the FragmentHolder entries; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT leaves
     * only the visible page resumed.
     */
    static class ViewPagerAdapter extends FragmentStatePagerAdapter implements SrfAndroid.ViewPagerSupport.WebViewFacadeProvider {

        private boolean hasNavigation;
        private TabLayout tabLayout;
        private ViewPager viewPager;
        private LandingPageActivity activity;
        private List<FragmentHolder> entries;
        private Handler handler;
        private Environment environment;
        /**
         * Set when only the Environment changed; makes setLandingPages reset the tab mode.
         */
        private boolean requestInvalidateTabLayout;
        /**
         * Referrer given to the controller for selections; taken from the activity when it has
         * one, otherwise a fresh navigation referrer.
         */
        @NonNull
        private Referrer referrer;

        /**
         * Null until bindViewPager and again after dispose, so callers check it.
         */
        ViewPagerController<FragmentHolder> viewPagerController;

        ViewPagerAdapter(LandingPageActivity activity) {
            super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            // Main-thread handler used to defer page selection until after the pager has processed
            // a data change.
            handler = new Handler(Looper.getMainLooper());
            this.activity = activity;
            entries = new ArrayList<>();
            Referrer cmp = ContextUtil.getReferrer(activity);
            this.referrer = cmp != null ? cmp : new Referrer(this, "S\u00e4ulen-Navigation");
            environment = Environment.get();
        }

        void onDestroy() {
            dispose();
        }

        /**
         * Detaches the controller and drops the activity, pager and tab strip; after this,
         * newInstance returns null and methods that use the activity must not run.
         */
        void dispose() {
            if (entries != null) {
                entries.clear();
            }
            if (viewPagerController != null) {
                viewPagerController.detach();
                viewPagerController = null;
            }
            activity = null;
            viewPager = null;
            tabLayout = null;
        }

        /**
         * Uses the controller's page, not the pager's, and returns null when no controller is
         * bound or the page is out of range.
         */
        NavItem getCurrentItem () {
            final int position = viewPagerController != null ? viewPagerController.getCurrentPage() : -1;
            if (position >= 0 && entries.size() > position) {
                FragmentHolder holder = entries.get(position);
                if (holder != null) {
                    return holder.item;
                }
            }
            return null;
        }

        /**
         * The given referrer (or Referrer.NULL) applies only during this selection; the adapter's
         * own referrer is restored once the selection completes.
         */
        void select(int position, Referrer referrer) {
            if (viewPagerController != null) {
                viewPagerController.setReferrer(referrer != null ? referrer : Referrer.NULL);
                viewPagerController.select(position).then(integer -> viewPagerController.setReferrer(this.referrer));
            }
        }

        /**
         * Copies the pager and tab bindings, referrer and navigation flag into a new adapter, then
         * disposes this one, so only one adapter stays attached to the pager.
         */
        ViewPagerAdapter newInstance() {
            if (activity == null) {
                return null; // already disposed
            }
            ViewPagerAdapter adapter = new ViewPagerAdapter(activity);
            adapter.bindViewPager(viewPager, tabLayout);
            adapter.referrer = this.referrer;
            adapter.hasNavigation = this.hasNavigation;
            dispose();
            return adapter;
        }

        /**
         * Only pages whose fragment has been built and is a web fragment get the new size.
         */
        void setFontSize(int size) {
            for (FragmentHolder holder : entries) {
                if (holder.fragment instanceof WebViewFragment) {
                    ((WebViewFragment)holder.fragment).setFontSize(size, true);
                }
            }
        }

        /**
         * Only built pages are refreshed, each by its index in entries.
         */
        void refreshAll(boolean force) {
            for (FragmentHolder holder : entries) {
                if (holder.fragment != null) {
                    viewPagerController.onPageRefresh(entries.indexOf(holder), force);
                }
            }
        }

        /**
         * Makes this adapter the pager's adapter and attaches a new controller; with a null pager
         * only the tab strip is stored.
         */
        void bindViewPager(ViewPager pager, TabLayout layout) {
            viewPager = pager;
            if (viewPager != null) {
                viewPager.setAdapter(this);
                viewPagerController = new ViewPagerController<>(pager, layout);
                viewPagerController.setReferrer(referrer);
                viewPagerController.setOnFragmentChangedListener(this::onFragmentChanged);
                viewPagerController.attach();
            }
            tabLayout = layout;
        }

        /**
         * On each page change the toolbar elevation and analytics level follow the new item,
         * autoplay is re-queried without new observers, the previous web page stops autoplaying,
         * and later selections use a fresh navigation referrer.
         */
        void onFragmentChanged(Pair<FragmentHolder, AbstractFragment> current,
                Pair<FragmentHolder, AbstractFragment> previous) {
            activity.setToolbarElevationFor(current.first.item);
            activity.setBottomMostAnalyticsLevel(current.first.item.getLevel(), current.first.item);
            activity.setAutoPlayEnabled(false);
            if (previous != null && previous.second instanceof WebViewFragment) {
                ((WebViewFragment)previous.second).setAutoplayEnabled(false);
            }
            referrer = new Referrer(this, "S\u00e4ulen-Navigation");
        }

        /**
         * Runs the Runnable that other code may store as a tag on the tab strip; nothing happens
         * without a tab strip or tag.
         */
        void onConfigurationChanged() {
            if (tabLayout == null) {
                return;
            }
            Runnable lazyChain = (Runnable) tabLayout.getTag(R.id.srflib_tag_custom_chain);
            if (lazyChain != null) {
                lazyChain.run();
            }
        }

        /**
         * Only an actual change does anything: the pager jumps to page 0, the tab strip is shown
         * or hidden, the old tabs are removed for setLandingPages to rebuild, and swiping is
         * allowed only with navigation.
         */
        void setHasNavigation(boolean hasNavigation) {
            if (this.hasNavigation == hasNavigation) {
                return;
            }
            this.hasNavigation = hasNavigation;
            if (viewPager == null) {
                return;
            }
            viewPager.setCurrentItem(0, false);
            activity.setTabLayoutVisibility(hasNavigation, hasNavigation);
            tabLayout.removeAllTabs();
            viewPager.setEnabled(hasNavigation);
        }

        /**
         * Sets the flag directly, without touching pager visibility, so the next
         * setHasNavigation(true) counts as a change and shows the tab strip again.
         */
        void resetLandingPages() {
            if(tabLayout != null) {
                tabLayout.removeAllTabs();
            }
            hasNavigation = false;
        }

        void requestInvalidateTabLayout() {
            requestInvalidateTabLayout = true;
        }

        /**
         * Swiping is allowed only with more than one page. The list is replaced before
         * notifyDataSetChanged so getCount and getItem read the new entries, and the controller
         * gets the same list.
         */
        void setEntries(List<FragmentHolder> entries, int selectIndex) {
            viewPager.setEnabled(entries.size() > 1);
            this.entries = entries;
            notifyDataSetChanged();
            viewPagerController.setHolders(entries);
            if (selectIndex >= 0 && this.entries.size() > selectIndex) {
                NavItem item = this.entries.get(selectIndex).item;
                activity.setToolbarElevationFor(item);
            }
            // Selection is posted so it runs after the pager has handled the data change; the
            // adapter may have been disposed by then.
            handler.post(() -> {
                if (viewPagerController == null) {
                    return;
                }
                // When the target is already the current page, the referrer is renewed once that
                // page's web view has loaded.
                if (selectIndex == viewPagerController.getCurrentPage()) {
                    int currentPageIndex = viewPagerController.getCurrentPage();
                    AbstractFragment currentFragment = this.entries.size() > currentPageIndex ? this.entries.get(currentPageIndex).fragment : null;
                    if (currentFragment instanceof WebViewFragment) {
                        DeferFactory.getInstance().onWebViewLoaded((WebViewFragment)currentFragment)
                                .then(t -> {
                                    referrer = new Referrer(this, "S\u00e4ulen-Navigation");
                                    viewPagerController.setReferrer(referrer);
                                });
                    }
                }
                // An index of -1 selects the first page.
                viewPagerController.select(selectIndex != -1 ? selectIndex : 0, false);
            });
        }

        /**
         * One holder with both preset flags, so its fragment becomes current and loads the landing
         * page URL.
         */
        void setSingleLandingPage(String landingPage, String title, int level) {
            if (viewPager == null) {
                return;
            }
            List<FragmentHolder> entries = new ArrayList<>();
            entries.add(new FragmentHolder((item) -> activity.onCreateNewsFragment(item), new NavItem(landingPage, title, level), 0, true,  true));
            setEntries(entries, 0);
        }

        /**
         * Builds one holder per item, skipping any item whose URI already appeared unless the item
         * has children. Example: A(/x), B(/x), C(/y) without children give tabs A and C; if B was
         * the selected item it is dropped and selectCandidate stays 0.
         */
        void setLandingPages(List<NavItem> items, NavItem selectedItem) {
            if (viewPager == null) {
                return;
            }
            viewPager.setEnabled(true);
            List<FragmentHolder> entries = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            final ResourceHelper resourceHelper = ContextUtil.getResourceHelper(activity);
            int selectCandidate = 0;
            FragmentHolder prevHolder = null;
            for (int i = 0; i < items.size(); i++) {
                NavItem navItem = items.get(i);
                try {
                    // Without a selected item the first item is preselected; otherwise the item
                    // with the same name, and presetSelect is only set when that item has a URI.
                    boolean select = selectedItem == null ? i == 0  : selectedItem.getName().equals(navItem.getName());
                    FragmentHolder holder = new FragmentHolder((item) -> activity.onCreateNewsFragment(item),  navItem, i, false,  select && navItem.getUri() != null);
                    // items with children are kept even if their url repeats
                    if (navItem.hasChildren() || !urls.contains(holder.item.getUri())) {
                        holder.prev = prevHolder;
                        if (prevHolder != null) {
                            prevHolder.next = holder;
                        }
                        entries.add(holder);
                        urls.add(holder.item.getUri());
                        if (select) {
                            selectCandidate = entries.size() - 1;
                        }
                        prevHolder = holder;
                    }
                } catch (Exception e) {
                    LogHelper.log(this, LogHelper.WARN, "Ignore illegal landingpage navigation item: {0}", navItem.getUri());
                    continue;
                }
            }
            // Existing tabs are relabelled in place and missing ones are inflated with horizontal
            // margins, so tabs are reused across rebuilds.
            int i = 0;
            while (i<entries.size()){
                FragmentHolder holder = entries.get(i);
                TabLayout.Tab chk = tabLayout.getTabAt(i);
                if (chk != null && i < tabLayout.getTabCount()) {
                    activity.onCreateTabTextView((TextView)Objects.requireNonNull(chk.getCustomView()), holder);
                } else {
                    TabLayout.Tab tab = tabLayout.newTab();
                    View view = activity
                            .onCreateTabTextView((TextView)activity
                                            .getLayoutInflater()
                                            .inflate(R.layout._tab_item, null)
                                    , holder);
                    tab.setCustomView(view);
                    tabLayout.addTab(tab);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                    lp.leftMargin = (int)resourceHelper.getDimenAsPx(R.dimen.responsive_tab_horizontal_spacing);
                    lp.rightMargin = lp.leftMargin;
                }
                i++;
            }
            // Removing the tab at i shifts later tabs down, so the same index is removed until
            // none is left. Example: five tabs and three entries removes index 3 twice.
            for (TabLayout.Tab tab = tabLayout.getTabAt(i); tab != null; tab = tabLayout.getTabAt(i)) {
                tabLayout.removeTab(tab);
            }
            if (requestInvalidateTabLayout) {
                // recalculate scrollable mode
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
            // Tabs are in place before the entries are set and the selection is posted.
            setEntries(entries, selectCandidate);
        }

        /**
         * Gives the web view of a built web page, or null for unbuilt, non-web or out-of-range
         * positions.
         */
        @Override
        public WebViewFacade getWebViewFacade(int position) {
            AbstractFragment fragment = entries.size() > position ? entries.get(position).fragment : null;
            return fragment instanceof WebViewFragment ? ((WebViewFragment) fragment).getWebViewFacade() : null;
        }

        /**
         * Matches by fragment identity; a fragment no longer in entries gets POSITION_NONE, so the
         * pager removes it after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).fragment == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        /**
         * Builds the fragment lazily through its holder.
         */
        @Override
        @NonNull
        public Fragment getItem(int position) {
            return entries.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        /**
         * Matches by item name and returns POSITION_NONE when no item has that name.
         */
        int getItemPositionByName(String itemName) {
            for (int i = 0; i< entries.size(); i++) {
                NavItem item = entries.get(i).item;
                if (itemName.equals(item.getName())) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Nullable
        @Override
        public Parcelable saveState() {
            // fragment state is not saved
            return null;
        }

    }

    /**
     * Looks up the views once per onConfigProvided; an id missing from the current layout leaves
     * its field null.
     */
    static class ViewHolder {
        ViewGroup rootLayoutContainer;
        ViewGroup activityLayoutContainer;
        ImageView logo;
        View tabLayoutContainer;
        TabLayout tabLayout;
        ViewPager viewPager;

        ViewHolder(Activity activity) {
            rootLayoutContainer = activity.findViewById(R.id.layout_container);
            activityLayoutContainer = activity.findViewById(R.id.activity_landing_page_layout_container);
            logo = activity.findViewById(R.id.srf_logo);
            tabLayoutContainer = activity.findViewById(R.id.news_pager_tab_container);
            tabLayout = activity.findViewById(R.id.news_pager_tabs);
            viewPager = activity.findViewById(R.id.news_pager);
        }
    }
}
