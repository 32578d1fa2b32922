/*
 * Base activity that shows an optional splash layout at creation, then, once the bean context is
 * loaded and any remote update prompt has been handled, inflates the real layout, builds the
 * bottom TabLayout and makes the toolbar the action bar. The selected tab comes from the
 * "menuItem" intent extra in onStart and is applied to the tab strip with the listener detached.
 * Real user tab selections push a menu-item-changed event and set analytics level 0 to the tab
 * title. Activity starts are deferred through a Handler, and their failures become toasts.
 * Initialization runs once, guarded by isInitialized, after which queued on-resume callbacks run.
 */
package ch.srf.android.newsapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebViewFeature;

import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.activity.BeanContextActivity;
import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.component.util.TooltipBuilder;
import ch.srf.android.core.Constants;
import ch.srf.android.core.activity.FragmentDelegate;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.BundleMerger;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.config.RemoteConfigurator;
import ch.srf.android.newsapp.menu.LandingPageMenuItem;
import ch.srf.android.newsapp.menu.MenuItem;
import ch.srf.android.newsapp.util.SettingsUtil;

import com.google.android.material.tabs.TabLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BottomNavigationActivity<T extends Serializable> extends BeanContextActivity<T> implements BeanContextAware, EventBus.Consumer, TabLayout.OnTabSelectedListener
{
    /**
     * Holds the last value passed to setBackIndicator when a toolbar exists; subclasses can read
     * it.
     */
    protected boolean isBackIndicator;
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread; used only
     * to defer activity starts.
     */
    private Handler handler;
    private int layoutId;
    /**
     * -1 means no wrapper layout: layoutId is then inflated as the root itself and must hold the
     * navigation and border views, because buildBottomNavigation and setContentView use them
     * without null checks.
     */
    private int rootLayoutId;
    /**
     * -1 skips the splash layout in onCreate.
     */
    private int splashScreenId;
    /**
     * Defaults to 0, the first tab, until onStart reads the latest tab position from the
     * "menuItem" extra.
     */
    private int tabPosition;
    /**
     * Set only by setInitialized; initialize returns early afterwards, so layout inflation and
     * onConfigProvided run at most once per instance.
     */
    private boolean isInitialized;
    /**
     * When false, the tabs are still built but the navigation and its bottom border are hidden.
     */
    private boolean hasBottomNavigation;
    private ViewHolder viewHolder;

    public BottomNavigationActivity(int layoutId, int rootLayoutId, int splashScreenId)
    {
        // Shorthand that keeps the bottom navigation visible.
        this(layoutId, rootLayoutId, splashScreenId, true);
    }

    public BottomNavigationActivity(int layoutId, int rootLayoutId, int splashScreenId, boolean hasBottomNavigation)
    {
        this.layoutId = layoutId;
        this.rootLayoutId = rootLayoutId;
        this.splashScreenId = splashScreenId;
        this.handler = new Handler();
        this.hasBottomNavigation = hasBottomNavigation;

        // Runs inside the constructor, before the activity is attached and before onCreate, so
        // overrides cannot use views, the window or resources yet.
        onConstruct();
    }

    //--- Init
    //---------------------------------------------------------------------------------------------
    @Override
    protected FragmentDelegate<Fragment> onCreateFragmentDelegate()
    {
        // Fragments go into layout_content_container, the same container that receives the inner
        // layoutId view.
        return new FragmentDelegate<>(this, R.id.layout_content_container);
    }

    public int getTabPosition()
    {
        return tabPosition;
    }

    public boolean isInitialized()
    {
        return this.isInitialized;
    }

    private void setInitialized()
    {
        // The flag is set before the callbacks run, so any callback that checks isInitialized sees
        // true; later callbacks are no longer run automatically.
        this.isInitialized = true;

        runOnResumeCallbacks();
        setAutorunOnResumeCallbacks(false);
    }

    public View getContentView()
    {
        // Null until setContentView has run; with a root layout this is the inner layoutId view,
        // otherwise the whole inflated root.
        return viewHolder != null ? viewHolder.contentView : null;
    }

    public void setBackIndicator(boolean active)
    {
        // Precondition: setContentView has run, because viewHolder is dereferenced here without a
        // check; layouts without a toolbar leave everything unchanged.
        if (viewHolder.toolbar == null)
        {
            return;
        }

        if (getSupportActionBar() != null)
        {
            // The back icon is set on every call but is shown only when active is true.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_icon);
            getSupportActionBar().setDisplayHomeAsUpEnabled(active);
        }

        isBackIndicator = active;
    }

    public boolean checkForUpdate(boolean isCalledFromActivity)
    {
        // Returns true only when a remote configurator bean exists, which tells
        // onBeanContextLoaded not to initialize by itself.
        RemoteConfigurator remoteConfigurator = BeanConfig.remoteConfiguratorBean.get(this);

        if (remoteConfigurator != null)
        {
            if (isInitialized())
            {
                remoteConfigurator.showUpdateIfNecessary(null, isCalledFromActivity);
            }
            else
            {
                // Before initialization, initialize is handed to the configurator as its callback,
                // so it runs only when the configurator invokes it.
                remoteConfigurator.showUpdateIfNecessary(() -> initialize(getBeanContext()), isCalledFromActivity);
            }

            return true;
        }

        return false;
    }

    protected void setContentView()
    {
        // Skip if the activity has already been destroyed
        if ("onActivityDestroyed".equals(getLifeCycleHelper().getState()))
        {
            return;
        }

        Profiler profiler = new Profiler().start();
        View contentView;
        LayoutInflater inflater = getLayoutInflater();

        // rootLayoutId selects the outer frame; the inner layoutId is then inflated again further
        // down and inserted into the content container.
        if (rootLayoutId != -1)
        {
            //Set content view for AppBarLayout and BottomNavigation
            contentView = inflater.inflate(rootLayoutId, null);
        }
        else
        {
            // Set content view, if we have no additional Bars
            contentView = inflater.inflate(layoutId, null);
        }

        setContentView(contentView);

        //Create ViewHolder with all Views
        viewHolder = new ViewHolder(contentView);

        // The tabs are built before the visibility check, so hidden navigation still has tabs for
        // adjustTabSelection to select.
        buildBottomNavigation();

        //No bottomNavigation
        if (!hasBottomNavigation)
        {
            viewHolder.navigation.setVisibility(View.GONE);
            viewHolder.borderBottom.setVisibility(View.GONE);
        }

        // false: the stored tab is selected silently, and analytics level 0 is only filled in if
        // it is still empty.
        adjustTabSelection(false);

        if (rootLayoutId != -1)
        {
            // Add content to the content-container
            viewHolder.contentView = inflater.inflate(layoutId, null);
            // The inner view is inserted ahead of the container's last two children; with four
            // existing children it lands at index 2, so the final two children stay after it.
            viewHolder.contentContainer.addView(viewHolder.contentView, viewHolder.contentContainer.getChildCount() - 2);
            // The view was inflated without a parent, so these params are the defaults generated
            // by addView; both sizes are then forced to fill the container.
            viewHolder.contentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewHolder.contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        profiler.out("set activity content view [class: {0}]", getClass().getSimpleName()).stop();
    }

    protected void buildBottomNavigation()
    {
        // Exactly five tabs are built, in a fixed order; only the second tab varies.
        List<LandingPageMenuItem> landingPageMenuItems = new ArrayList<>();

        landingPageMenuItems.add(createLandingPageMenuItem(R.string.menu_drawer_item_home, R.drawable.bottom_menu_icon_home));

        // The transient setting abTestLatestArticles equal to 3 gives the latest-articles tab; any
        // other value gives the newsticker tab.
        if (SettingsUtil.getTransientSettings().getAsInt("abTestLatestArticles") == 3)
        {
            landingPageMenuItems.add(createLandingPageMenuItem(R.string.menu_drawer_item_latest_articles, R.drawable.bottom_menu_icon_latest_articles));
        }
        else
        {
            landingPageMenuItems.add(createLandingPageMenuItem(R.string.menu_drawer_item_newsticker, R.drawable.bottom_menu_icon_newsticker));
        }

        landingPageMenuItems.add(createLandingPageMenuItem(R.string.menu_drawer_item_bookmark, R.drawable.bottom_menu_icon_bookmarks));
        landingPageMenuItems.add(createLandingPageMenuItem(R.string.menu_drawer_item_search, R.drawable.bottom_menu_icon_search));
        landingPageMenuItems.add(createLandingPageMenuItem(R.string.menu_bottom_item_more, R.drawable.bottom_menu_icon_more));

        // Indices become 0 to 4, matching the positions that addTab assigns to the tabs.
        fixIndices(landingPageMenuItems);

        for (LandingPageMenuItem menuItem : landingPageMenuItems)
        {
            TabLayout.Tab tab = viewHolder.navigation.newTab();
            tab.setContentDescription(menuItem.getTitle());
            tab.setIcon(menuItem.getDrawableId());
            // The item is stored as the tag, and the tab callbacks cast it back to
            // LandingPageMenuItem.
            tab.setTag(menuItem);
            viewHolder.navigation.addTab(tab);
        }

        // The listener is attached after all tabs exist, so the automatic selection of the first
        // added tab does not push a menu event.
        viewHolder.navigation.addOnTabSelectedListener(this);
    }

    private void fixIndices(List<LandingPageMenuItem> landingPageMenuItems)
    {
        // Fix indices
        for (int i = 0; i < landingPageMenuItems.size(); i++)
        {
            landingPageMenuItems.get(i).setIndex(i);
        }
    }

    // Create new landingPageMenuItem
    private LandingPageMenuItem createLandingPageMenuItem(int title, int icon)
    {
        LandingPageMenuItem landingPageMenuItem = new LandingPageMenuItem();
        // The title resource is kept both as resolved text and as its id; the module name marks
        // items that come from the bottom navigation.
        landingPageMenuItem.setTitle(getApplicationContext().getString(title));
        landingPageMenuItem.setDrawableId(icon);
        landingPageMenuItem.setStartLevel(0);
        landingPageMenuItem.setResourceId(title);
        landingPageMenuItem.setModule("Bottom-Navigation");
        return landingPageMenuItem;
    }

    protected String[] getIntentParams()
    {
        // Keys whose extras onNewIntent merges; subclasses may override this.
        return Constants.Params.ACTIVITY_PARAMS;
    }

    //--- Other
    //---------------------------------------------------------------------------------------------
    private void adjustTabSelection(boolean doSelectTab)
    {
        // Silently selects the tab at tabPosition; before setContentView there is no viewHolder,
        // so the call from onStart does nothing on the first start.
        if ((viewHolder == null) || (viewHolder.navigation == null))
        {
            return;
        }

        // The listener is detached during tab.select(), so onTabSelected does not fire and no menu
        // event is pushed for a programmatic selection.
        viewHolder.navigation.removeOnTabSelectedListener(this);
        TabLayout.Tab tab = viewHolder.navigation.getTabAt(getTabPosition());
        if (tab != null)
        {
            tab.select();

            AnalyticsContext analyticsContext = Srf.Configuration.getAnalyticsContext();
            MenuItem menuItem = (LandingPageMenuItem)tab.getTag();

            // doSelectTab is true from onStart, which always overwrites level 0 with the tab
            // title; the false call from setContentView only fills level 0 when it is empty.
            if (doSelectTab || !analyticsContext.hasLevel(0))
            {
                analyticsContext.setLevel(0, menuItem.getTitle());
            }

            viewHolder.navigation.addOnTabSelectedListener(this);
            // Moves accessibility focus to the content view after the selection.
            viewHolder.contentView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }
    }

    /**
     * Hook run once inside initialize, after layout and action bar setup and before the activity
     * is marked initialized.
     */
    protected void onConfigProvided(BeanContext config)
    {
    }

    //--- Callbacks
    //---------------------------------------------------------------------------------------------
    protected void onConstruct()
    {
    }

    @Override
    protected void onBeanContextLoaded(BeanContext beanContext)
    {
        // isInitialized() is passed as the configurator's flag, so it is false on the first load;
        // without a configurator, initialize runs right away.
        if (!checkForUpdate(isInitialized()))
        {
            initialize(beanContext);
        }
    }

    private void initialize(BeanContext beanContext)
    {
        // Both the configurator callback and onBeanContextLoaded can reach this method; the guard
        // keeps the work to a single run.
        if (isInitialized())
        {
            return;
        }

        Profiler profiler = new Profiler().start();

        if (LogHelper.isEnabled(LogHelper.DEBUG))
        {
            LogHelper.log(this, LogHelper.DEBUG, "set config - config: {0}", beanContext);
        }

        setContentView();

        // setContentView returns without a view once the lifecycle state is onActivityDestroyed;
        // initialization then stops and the flag stays false.
        if (getContentView() == null)
        {
            return;
        }

        if (viewHolder.toolbar != null)
        {
            setSupportActionBar(viewHolder.toolbar);

            if (getSupportActionBar() != null)
            {
                // This false is overridden just below, so after initialization the up arrow is
                // enabled until a subclass calls setBackIndicator(false), as LatestArticleActivity
                // does.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        profiler.out("set activity config - class: {0}", getClass().getSimpleName()).stop();
        // The same profiler is restarted so that onConfigProvided is timed separately.
        profiler.start();

        onConfigProvided(beanContext);

        profiler.out("on config provided - class: {0}", getClass().getSimpleName()).stop();

        setInitialized();
    }

    @Override
    public void startActivity(Intent intent, Bundle options)
    {
        // Need to delay the activity opening
        handler.postDelayed(
            () ->
            {
                try
                {
                    // A SecurityException or ActivityNotFoundException is logged and shown as a
                    // toast instead of crashing.
                    super.startActivity(intent, options);
                }
                catch (SecurityException e)
                {
                    LogHelper.log(this, LogHelper.ERROR, "unable to start activity", e);
                    new Toaster(this).show(R.string.error_activity_permissiondenied);
                }
                catch (ActivityNotFoundException e)
                {
                    LogHelper.log(this, LogHelper.ERROR, "unable to start activity", e);
                    new Toaster(this).show(R.string.error_activity_notfound);
                }
            },
            1);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode, Bundle options)
    {
        // Deferred like startActivity, so the real result is not known yet and true is always
        // returned.
        handler.postDelayed(
            () ->
            {
                try
                {
                    super.startActivityIfNeeded(intent, requestCode, options);
                }
                catch (SecurityException e)
                {
                    LogHelper.log(this, LogHelper.ERROR, "unable to start activity", e);
                    new Toaster(this).show(R.string.error_activity_permissiondenied);
                }
                catch (ActivityNotFoundException e)
                {
                    LogHelper.log(this, LogHelper.ERROR, "unable to start activity", e);
                    new Toaster(this).show(R.string.error_activity_notfound);
                }
            },
            1);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        final int id = item.getItemId();
        boolean isHomeSelected = false;

        // Home/up acts as back; the method reports true if home was pressed or the superclass
        // handled the item.
        if (android.R.id.home == id)
        {
            onBackPressed();
            isHomeSelected = true;
        }

        if (!super.onOptionsItemSelected(item) && !isHomeSelected)
        {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Smartphones with WebView support for FORCE_DARK follow the system theme, otherwise always use the light-mode
        if (!AppUtil.isTablet(this) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
        {
            // Only the status bar icon colour is adjusted: in light mode the light flag replaces
            // all other system UI flags, while dark mode clears just that one bit and keeps the
            // rest.
            if (!AppUtil.isDarkTheme(getApplicationContext()))
            {
                // Light status bar in light mode
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            else
            {
                // Dark mode on toolbar
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        else
        {
            // setDefaultNightMode is a process-wide default, so this forces light mode for the
            // whole app.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // The splash layout stays visible until initialize replaces it through setContentView().
        super.onCreate(savedInstanceState);

        // Show splashScreen
        if (splashScreenId != -1)
        {
            LayoutInflater inflater = getLayoutInflater();
            View root = inflater.inflate(splashScreenId, null);
            setContentView(root);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // The extras named by getIntentParams are merged between the current and the new intent
        // before the superclass handles the new one.
        BundleMerger bundleMerger = new BundleMerger(getIntentParams());
        bundleMerger.mergeExtras(getIntent(), intent);

        super.onNewIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get Intent
        final Intent intent = getIntent();

        if (intent != null)
        {
            // Read on every start; without the extra, tabPosition keeps its previous value.
            final MenuItem menuItem = (MenuItem)intent.getSerializableExtra("menuItem");

            if (menuItem != null)
            {
                // This is the index stored by onTabSelected or onTabReselected, so the tab
                // selected when the item was chosen is shown again.
                tabPosition = menuItem.getLatestTabPosition();
            }
        }

        adjustTabSelection(true);
        // Runs on every start; once initialized, it only asks the configurator for the update
        // prompt, without a callback.
        checkForUpdate(true);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Lets the tooltip manager react to rotation or size changes.
        TooltipBuilder.getTooltipManager().onConfigurationChanged(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        LandingPageMenuItem menuItem = (LandingPageMenuItem)tab.getTag();
        // The tab index is written into the shared item so that an activity opened for it can
        // restore the tab from the "menuItem" extra.
        menuItem.setLatestTabPosition(tab.getPosition());
        // Listeners of menuItemChanged get the selected item; analytics level 0 then follows the
        // tab title.
        getEventBus().push("event.core.menu.menuItemChanged", menuItem, 0);
        Srf.Configuration.getAnalyticsContext().setLevel(0, menuItem.getTitle());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {
        // Same handling as a new selection; subclasses override this for their own reselect
        // behaviour.
        LandingPageMenuItem menuItem = (LandingPageMenuItem)tab.getTag();
        menuItem.setLatestTabPosition(tab.getPosition());
        getEventBus().push("event.core.menu.menuItemChanged", menuItem, 0);
        Srf.Configuration.getAnalyticsContext().setLevel(0, menuItem.getTitle());
    }

    /**
     * Provide access to the most commonly used Views
     */
    static class ViewHolder
    {
        /**
         * Starts as the inflated root and is replaced by the inner layout when a root layout is
         * used.
         */
        View contentView;
        ViewGroup contentContainer;

        Toolbar toolbar;
        TabLayout navigation;
        View borderTop;
        View borderBottom;

        ViewHolder(View contentView)
        {
            this.contentView = contentView;
            // findViewById gives null for any id missing from the inflated layout, which leaves
            // that field null.
            this.contentContainer = contentView.findViewById(R.id.layout_content_container);

            this.toolbar = contentView.findViewById(R.id.toolbar);
            this.navigation = contentView.findViewById(R.id.navigation);
            this.borderTop = contentView.findViewById(R.id.layout_border_top);
            this.borderBottom = contentView.findViewById(R.id.layout_border_bottom);
        }
    }
}
