/*
 * Builds the navigation drawer menu: one weather row on top, then main, settings and apps groups,
 * plus a view holder for each of the four row kinds. Creating the weather holder calls
 * setLocation, which asks the meteo reducer for a forecast with this factory as the callback.
 * onSuccess and onError push the result on the event bus, and WeatherViewHolder consumes that
 * event to redraw itself. The location adapter is created lazily and dropped on pause, so the next
 * use attaches a fresh one. The external apps observable is created once with the adapter, then
 * re-registered on start and unregistered on stop.
 */
package ch.srf.android.newsapp.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.Srf;
import ch.srf.android.bean.BeanContext;
import ch.srf.android.core.activity.command.OpenBrowser;
import ch.srf.android.core.activity.command.OpenSrfMeteoForecast;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.event.adapter.LocationAdapter;
import ch.srf.android.core.helper.PermissionHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.StringUtils;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.eco.SrfApp;
import ch.srf.android.eco.observer.ExternalAppsObservable;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.Constants;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.BookmarkActivity;
import ch.srf.android.newsapp.activity.BottomNavigationActivity;
import ch.srf.android.newsapp.activity.EyeWitnessActivity;
import ch.srf.android.newsapp.activity.FeedbackActivity;
import ch.srf.android.newsapp.activity.ImprintActivity;
import ch.srf.android.newsapp.activity.MainActivity;
import ch.srf.android.newsapp.activity.SettingsActivity;
import ch.srf.android.newsapp.activity.TvpActivity;
import ch.srf.android.newsapp.activity.inflate.WeatherFrame;
import ch.srf.android.newsapp.activity.inflate.WeatherSpacing;
import ch.srf.android.newsapp.adapter.StatefulViewHolder;
import ch.srf.android.newsapp.adapter.WeatherAdapter;
import ch.srf.android.newsapp.entity.WeatherInfo;
import ch.srf.android.newsapp.util.SettingsUtil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Acts as the forecast callback for the meteo reducer, so every forecast request in setLocation
 * reports back to onSuccess or onError here.
 */
public class DrawerMenuFactory
        extends AbstractMenuFactory<ListAdapter, AbstractMenuFactory.ViewHolder>
        implements Callback<Collection<WeatherInfo>> {

    public static class DrawerMenuEvents extends Constants.Events {
    }


    /**
     * Shared by all instances; getLayoutInflater builds each inflater from it, so RecyclerView and
     * FrameLayout in the drawer layouts get the weather-specific customizations.
     */
    private static final LayoutInflaterBuilder layoutInflaterBuilder = new LayoutInflaterBuilder()
            .customize(RecyclerView.class, new WeatherSpacing())
            .customize(FrameLayout.class, new WeatherFrame());

    /**
     * Cached so the menu items are built only once; later onCreateAdapter calls only wrap this
     * same adapter again.
     */
    private MenuAdapter menuAdapter;
    /**
     * Null until onCreateAdapter has run, so the start and stop hooks do nothing before then.
     */
    private ExternalAppsObservable externalAppsObservable;
    /**
     * Null until first needed and again after onActivityPaused; always read it through
     * getLocationAdapter except when detaching.
     */
    private LocationAdapter locationAdapter;


    /**
     * With a known location the forecast is requested for it; otherwise the reducer's
     * location-less overload is used. The location, null included, is pushed right after the
     * request without waiting for the result, and WeatherViewHolder uses it to enable the localize
     * button only when no location is known.
     */
    private void setLocation(boolean forceUpdate) {
        Location location = getLocationAdapter().location();

        if (location != null)
            BeanConfig.getMeteoReducer(getActivity())
                    .getForecast(location, this, forceUpdate);
        else
            BeanConfig.getMeteoReducer(getActivity())
                    .getForecast(this, forceUpdate);

        getEventBus().push("event.srfapp.weatherLocationUpdate", location);
    }

    private LocationAdapter onCreateLocationAdapter(Context ctx) {
        // The localizer bean is configured before attach, so the returned adapter is already
        // attached and must be detached later (see onActivityPaused).
        return BeanConfig.localizerBean.get(ctx)
                .threshold(50.0F)
                .allowGps(true)
                .attach();
    }

    private LocationAdapter getLocationAdapter() {
        // Lazy creation uses getContext(), so this must not run before the factory has a context.
        if (locationAdapter == null)
            locationAdapter = onCreateLocationAdapter(getContext());

        return locationAdapter;
    }


    @Override
    protected ListAdapter onCreateAdapter(@NonNull BeanContext beanContext, @NonNull Context context) {
        if (menuAdapter == null) {
            // Shadows the field on purpose until the tree is complete; the field is assigned just
            // before the observer is attached.
            MenuAdapter menuAdapter = new MenuAdapter();

            LandingPageMenuItem mainMenuGroup = new LandingPageMenuItem();
            mainMenuGroup.setModule("Burger-Navigation");
            mainMenuGroup.setExcludeFromBreadcrumb(true);

            LandingPageMenuItem settingsMenuGroup = new LandingPageMenuItem();
            settingsMenuGroup.setModule("Burger-Navigation");
            settingsMenuGroup.setExcludeFromBreadcrumb(true);

            // Unlike the other two groups this one has a title resource and no children here;
            // while it has none, getMenuItemViewType gives it type 1 instead of the group type 0.
            LandingPageMenuItem appMenuGroup = new LandingPageMenuItem();
            appMenuGroup.setModule("Burger-Navigation");
            appMenuGroup.setExcludeFromBreadcrumb(true);
            appMenuGroup.setResourceId(R.string.menu_drawer_group_apps);

            // The newsticker entry is added only when that transient setting equals exactly 3; any
            // other value leaves the main group without it.
            if (SettingsUtil.getTransientSettings().getAsInt("abTestLatestArticles") == 3)
                mainMenuGroup.addToChildren(onCreateMenuItem(context, R.string.menu_drawer_item_newsticker, R.drawable.newsticker_icon_more));

            mainMenuGroup.addToChildren(onCreateMenuItem(context, R.string.menu_drawer_item_augenzeuge, R.drawable.drawer_menu_icon_eyewitness));
            mainMenuGroup.addToChildren(onCreateMenuItem(context, R.string.menu_drawer_item_tv, R.drawable.drawer_menu_icon_tvp));

            settingsMenuGroup.addToChildren(onCreateMenuItem(context, R.string.menu_drawer_item_preferences, R.drawable.drawer_menu_icon_settings));
            settingsMenuGroup.addToChildren(onCreateMenuItem(context, R.string.menu_drawer_item_feedback, R.drawable.drawer_menu_icon_feedback));
            settingsMenuGroup.addToChildren(onCreateMenuItem(context, R.string.menu_drawer_item_info, R.drawable.drawer_menu_icon_imprint));

            // Added first so the weather row sits at position 0; it is recognized by its title
            // resource in getMenuItemViewType, and its icon id 0 means no icon.
            menuAdapter.addItem(
                    onCreateMenuItem(context, R.string.menu_drawer_item_weather, 0)
            );

            menuAdapter.addItem(mainMenuGroup);
            menuAdapter.addItem(settingsMenuGroup);
            menuAdapter.addItem(appMenuGroup);

            this.menuAdapter = menuAdapter;

            // initialize srf apps, register observers
            ExternalAppsObservable externalAppsObservable = new ExternalAppsObservable();
            externalAppsObservable.registerReceiver(context);
            // Uses the field, which already points to the adapter built above, so app updates
            // reach the menu that is returned.
            externalAppsObservable.addObserver(this.menuAdapter.getExternalAppItemsObserver());
            externalAppsObservable.fetchApps();

            // in tab mode, remember the current tab position on every menu item
            if (context instanceof BottomNavigationActivity) {
                // Only the top-level items and their direct children get the tab position; deeper
                // levels are not visited.
                for (MenuItem parentMenu : menuAdapter.getItems()) {
                    BottomNavigationActivity activity = (BottomNavigationActivity) context;
                    parentMenu.setLatestTabPosition(activity.getTabPosition());

                    // same for the child menus
                    for (MenuItem child : parentMenu.getChildren()) {
                        child.setLatestTabPosition(activity.getTabPosition());
                    }
                }
            }

            // Stored last, so onActivityStarted and onActivityStopped act on the observable only
            // once the whole menu exists.
            this.externalAppsObservable = externalAppsObservable;
        }

        return new Adapter(menuAdapter, 1);
    }

    @Override
    protected void onActivityPaused() {
        super.onActivityPaused();

        if (locationAdapter != null) {
            locationAdapter.detach();
            locationAdapter = null;
        }
    }

    @Override
    protected int getMenuItemViewTypeCount() {
        // Must match the values 0 to 3 that getMenuItemViewType can return.
        return 4;
    }

    @Override
    protected int getMenuItemViewType(@NonNull MenuItem menuItem) {
        // Checks run in order: the weather title wins over everything, then app items, then any
        // item with children is a group (0), and every other item is a plain row (1).
        return menuItem.getResourceId() == R.string.menu_drawer_item_weather ? 3 : menuItem instanceof AppMenuItem ? 2 : menuItem.hasChildren() ? 0 : 1;
    }

    @Override
    protected boolean isMenuItemEnabled(@NonNull MenuItem menuItem) {
        // Only group headers (type 0) are disabled; the weather, app and plain rows stay enabled.
        return getMenuItemViewType(menuItem) != 0;
    }

    @Override
    protected AbstractMenuFactory.ViewHolder onCreateViewHolder(int position, @NonNull MenuItem menuItem, @NonNull ViewGroup parent) {
        AbstractMenuFactory.ViewHolder viewHolder;

        Context ctx = parent.getContext();

        switch (getMenuItemViewType(menuItem)) {
            case 3:
                viewHolder = new WeatherViewHolder(getLayoutInflater(ctx).inflate(R.layout._menu_drawer_weather, parent, false), getLocationAdapter());
                setLocation(true);
                break;
            case 2:
                viewHolder = new AppViewHolder(getLayoutInflater(ctx).inflate(R.layout._menu_drawer_app_item, parent, false));
                break;
            case 1:
                ViewHolder finalViewHolder = new ViewHolder(getLayoutInflater(ctx).inflate(R.layout._menu_drawer_item, parent, false));
                viewHolder = finalViewHolder;

                // Only the bookmark-with-count title gets extra work; all other plain rows are
                // left to bind.
                switch (menuItem.getResourceId()) {
                    // update bookmark count if required
                    case R.string.menu_drawer_item_bookmark_with_count:
                        // The count arrives through a callback, so the title is rewritten and set
                        // on the holder's view directly instead of waiting for the next bind.
                        BeanConfig.bookmarkReducerBean.get(ctx)
                                .getBookmarkCount(new Callback2<>(count -> {
                                    final ResourceHelper resourceHelper = ContextUtil.getResourceHelper(ctx);

                                    // A count of 5 formats the title resource with 5; a null or
                                    // zero count formats it with an empty string, so no number
                                    // shows.
                                    if (count != null && count > 0L) {
                                        menuItem.setTitle(resourceHelper.getString(
                                                menuItem.getResourceId(), new Object[]{count})
                                        );
                                    } else {
                                        menuItem.setTitle(resourceHelper.getString(
                                                menuItem.getResourceId(), new Object[]{""})
                                        );
                                    }
                                    finalViewHolder.title.setText(Compat.fromHtml(menuItem.getTitle()));
                                    return count;
                                }), true);

                        break;
                }
                break;
            case 0:
                viewHolder = new ViewHolder(getLayoutInflater(ctx).inflate(R.layout._menu_drawer_group, parent, false));
                break;
            default:
                // A null holder also skips the margin step below.
                viewHolder = null;
        }

        // Only the first row, the weather row, gets the translucent margin; the factory context is
        // cast to Activity, so it must be one.
        if (position == 0 && viewHolder != null) {
            AppUtil.applyTranslucentMargin((Activity) getContext(), viewHolder.getItemView(), true);
        }

        return viewHolder;
    }

    @Override
    protected LayoutInflater getLayoutInflater(Context context) {
        // A new inflater is built for each call from the shared builder, bound to the given
        // context.
        return layoutInflaterBuilder
                .from(context)
                .build();
    }

    @Override
    public void onEventBusEvent(EventBus.Event event) {
        // Both location events force a new forecast request for the current location.
        switch (event.getName()) {
            case "event.core.updateLocation":
            case "event.core.locationChanged":
                setLocation(true);
                break;

            // The forecast is retried only for the permission result whose id is 3; results for
            // other requests are ignored.
            case "event.core.activity.permissionGranted":
                // 3 is the location permission request code
                if (3 == event.getId())
                    setLocation(true);

                break;
        }
    }

    @Override
    public void onSuccess(Collection<WeatherInfo> forecast) {
        // Every WeatherViewHolder listening on the bus receives the forecast collection unchanged.
        getEventBus().push("event.srfapp.weatherUpdate", forecast);
    }

    @Override
    public void onError(Throwable error) {
        // The error is not passed on; null is pushed, which WeatherViewHolder treats like an empty
        // forecast and shows its error state.
        getEventBus().push("event.srfapp.weatherUpdate", null);
    }

    @Override
    public boolean isObsolete() {
        return ContextUtil.isObsolete(getContext());
    }

    @Override
    protected void onActivityStarted() {
        // The receiver is registered again on each start because onActivityStopped unregisters it;
        // the cached apps are reloaded in case they changed while stopped.
        super.onActivityStarted();
        if (externalAppsObservable != null) {
            externalAppsObservable.registerReceiver(getContext());

            // refresh apps data from the cache
            externalAppsObservable.updateAppsFromCache();
        }
    }

    @Override
    protected void onActivityStopped() {
        super.onActivityStopped();
        // Guarded by the same null check as start, so nothing happens if the adapter was never
        // created.
        if (externalAppsObservable != null)
            Functions.uncheckedException(() -> externalAppsObservable.unregisterReceiver(getContext()));
    }


    /**
     * Every item gets start level 0, the drawer module and a title from its resource. For the
     * listed titles, the item is marked selected (with -1) when nothing is selected yet and the
     * context's exact class, not a subclass, is the matching activity, so the first match wins.
     */
    private LandingPageMenuItem onCreateMenuItem(@NonNull Context context, int titleResourceId, int iconResourceId) {
        LandingPageMenuItem menuItem = new LandingPageMenuItem();
        menuItem.setResourceId(titleResourceId);
        menuItem.setDrawableId(iconResourceId);
        menuItem.setStartLevel(0);
        menuItem.setModule("Burger-Navigation");

        final ResourceHelper resourceHelper = ContextUtil.getResourceHelper(context);
        menuItem.setTitle(resourceHelper.getString(menuItem.getResourceId()));

        switch (titleResourceId) {
            case R.string.menu_drawer_item_bookmark:
                if (getSelectedItem() == null) if (BookmarkActivity.class == context.getClass()) {
                    setSelected(menuItem, -1);
                }
                // The bookmark title resource takes one format argument, so an empty string fills
                // it until a count is known.
                menuItem.setTitle(resourceHelper.getString(menuItem.getResourceId(), new Object[]{""}));
                break;

            case R.string.menu_drawer_item_home:
                if (getSelectedItem() == null) if (MainActivity.class == context.getClass()) {
                    setSelected(menuItem, -1);
                }
                break;

            case R.string.menu_drawer_item_preferences:
                if (getSelectedItem() == null) if (SettingsActivity.class == context.getClass()) {
                    setSelected(menuItem, -1);
                }
                break;

            case R.string.menu_drawer_item_info:
                if (getSelectedItem() == null) if (ImprintActivity.class == context.getClass()) {
                    setSelected(menuItem, -1);
                }
                break;

            case R.string.menu_drawer_item_feedback:
                if (getSelectedItem() == null) if (FeedbackActivity.class == context.getClass()) {
                    setSelected(menuItem, -1);
                }
                break;

            case R.string.menu_drawer_item_augenzeuge:
                if (getSelectedItem() == null) if (EyeWitnessActivity.class == context.getClass()) {
                    setSelected(menuItem, -1);
                }
                break;

            case R.string.menu_drawer_item_tv:
                if (getSelectedItem() == null) if (TvpActivity.class == context.getClass()) {
                    setSelected(menuItem, -1);
                }
                break;
        }

        return menuItem;
    }


    /**
     * Shared by group and plain rows; their layouts differ, so icon and title may be missing and
     * are null-checked everywhere.
     */
    static class ViewHolder
            extends AbstractMenuFactory.ViewHolder {
        Drawable background;
        View separator;
        ImageView icon;
        TextView title;
        int titleColor;

        ViewHolder(View itemView) {
            super(itemView);

            // The original background and title color are captured at construction, before any
            // binding changes them.
            this.background = itemView.getBackground();
            this.separator = itemView.findViewById(R.id.menu_item_separator);

            this.icon = itemView.findViewById(R.id.menu_item_icon);
            this.title = itemView.findViewById(R.id.menu_item_title);

            if (title != null) {
                titleColor = title.getCurrentTextColor();
            }
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);

            if (title != null) {
                title.setActivated(selected);
            }

            if (icon != null) {
                icon.setActivated(selected);
            }
        }

        @Override
        public void bind(MenuItem menuItem) {
            super.bind(menuItem);

            // Icon source priority: a drawable resource id, then a Drawable object, else the image
            // is cleared so a recycled view shows no stale icon.
            if (icon != null) {
                if (menuItem.getDrawableId() != 0) {
                    icon.setImageResource(menuItem.getDrawableId());
                } else if (menuItem.getDrawable() != null) {
                    icon.setImageDrawable(menuItem.getDrawable());
                } else {
                    icon.setImageBitmap(null);
                }
            }

            // Title priority: the explicit title rendered as HTML, then the resource id, else the
            // title is hidden.
            if (title != null) {
                if (menuItem.getTitle() != null) {
                    title.setText(Compat.fromHtml(menuItem.getTitle()));
                    title.setVisibility(View.VISIBLE);
                } else if (menuItem.getResourceId() != 0) {
                    title.setText(menuItem.getResourceId());
                    title.setVisibility(View.VISIBLE);
                } else {
                    title.setText(null);
                    title.setVisibility(View.GONE);
                }
            }

            // The item at index 1 that has children, a group header, gets no separator.
            if (menuItem.getIndex() == 1 && menuItem.hasChildren()) {
                separator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires an AppMenuItem in bind, which getMenuItemViewType guarantees by giving type 2 only
     * to those.
     */
    static class AppViewHolder
            extends ViewHolder {
        TextView appLabelOpen;

        AppViewHolder(View itemView) {
            super(itemView);
            this.appLabelOpen = itemView.findViewById(R.id.menu_item_app_open);
        }

        @Override
        public void bind(MenuItem menuItem) {
            super.bind(menuItem);

            AppMenuItem item = (AppMenuItem) menuItem;
            appLabelOpen.setText(item.getExternalApp().getInstalledText());

            // Uses the application context rather than the view's to resolve the install state and
            // colors.
            Context ctx = Srf.Configuration.getApplication();
            Resources resources = ctx.getResources();
            // The open label uses the normal row color when the external app is installed and the
            // red color when it is not.
            if (SrfApp.forExternalApp(item.getExternalApp(), ctx).isInstalled())
                appLabelOpen.setTextColor(resources.getColor(R.color.drawer_menu_item_fg, null));
            else
                appLabelOpen.setTextColor(resources.getColor(R.color.srfRed600, null));
        }
    }

    /**
     * Owns its own event bus, attached in the constructor and toggled by onAttached and
     * onDetached, so it reacts to forecast and location events only while its view is attached.
     */
    static class WeatherViewHolder
            extends AbstractMenuFactory.ViewHolder
            implements View.OnClickListener,
            EventBus.Consumer,
            StatefulViewHolder {

        TextView title;
        View error;
        View localize;
        WeatherAdapter adapter;
        RecyclerView recyclerView;
        EventBus eventBus;
        PermissionHelper permissionHelper;
        LocationAdapter locationAdapter;


        WeatherViewHolder(View itemView, LocationAdapter locationAdapter) {
            super(itemView);

            this.locationAdapter = locationAdapter;
            // Attached right away so the location event pushed by setLocation, right after this
            // holder is created, can be received.
            this.eventBus = new EventBus(this).attach();

            itemView.setOnClickListener(this);

            title = itemView.findViewById(R.id.menu_item_title);
            error = itemView.findViewById(R.id.menu_item_error);
            error.setVisibility(View.GONE);

            localize = itemView.findViewById(R.id.menu_item_btn_localize);
            localize.setOnClickListener(this);
            localize.setVisibility(View.GONE);

            adapter = new WeatherAdapter();
            // The adapter starts from a preload state built from an empty WeatherInfo, so the list
            // has content before the first forecast.
            adapter.setPreloadState(new WeatherInfo(), 5);

            recyclerView = itemView.findViewById(R.id.menu_item_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            recyclerView.setAdapter(adapter);

            ResourceHelper resourceHelper = ContextUtil.getResourceHelper(itemView.getContext());
            // Spacing comes from a dimension resource converted to pixels; the decorator applies
            // it between days.
            recyclerView.addItemDecoration(new WeatherItemDecorator((int) resourceHelper.getDimenAsPx(R.dimen.responsive_bottom_menu_weather_spacing)));

            // The permission check covers both coarse and fine location; the helper needs the
            // view's context before check can be called.
            permissionHelper = new PermissionHelper(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
            permissionHelper.setContext(itemView.getContext());
        }

        @Override
        public void onAttached() {
            eventBus.attach();
        }

        @Override
        public void onDetached() {
            eventBus.detach();
        }

        public void setError(boolean error) {
            // In error state the title and list are hidden and the localize button is pinned to
            // the bottom; clearing it restores both, re-adds the location icon and removes the
            // pin.
            if (error) {
                this.error.setVisibility(View.VISIBLE);

                title.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) localize.getLayoutParams())
                        .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                this.error.setVisibility(View.GONE);

                title.setVisibility(View.VISIBLE);
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.meteo_location_icon, 0, 0, 0);
                recyclerView.setVisibility(View.VISIBLE);
                Compat.removeRule((RelativeLayout.LayoutParams) localize.getLayoutParams(),
                        RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }


        @Override
        public void onClick(View v) {
            // content view clicked
            if (v.getId() == getItemView().getId()) {
                // Only the first forecast entry is used to build the link; an empty list makes the
                // click do nothing.
                WeatherInfo item = adapter.getItemCount() > 0 ? adapter.getItem(0) : null;

                if (item != null) {
                    // A missing location name becomes "---" so the path still has two segments;
                    // the name is URL-encoded, the id is inserted as is.
                    String url = StringUtils.format("https://www.weather-portal.example/meteo/wetter/{0}/{1}",
                            (item.getLocationName() != null)
                                    ? StringUtils.urlEncode(item.getLocationName())
                                    : "---", item.getLocationId());

                    OpenSrfMeteoForecast cmd = new OpenSrfMeteoForecast(item.getLocationId());
                    // The meteo forecast command is combined via alter with a browser command for
                    // the same location before launching.
                    cmd.alter(new OpenBrowser(url)).launch(getItemView().getContext());
                }
            }

            // localization button clicked
            if (R.id.menu_item_btn_localize == v.getId()) {
                // A fresh location lookup runs first; only if it still yields nothing is
                // permission checked, and if the check fails nothing more happens here.
                if (locationAdapter.update().location() == null) {
                    // 3 is the location permission request code
                    if (permissionHelper.check(3)) {
                        // Without a location provider the system location settings screen is
                        // opened, and the toast then says location is off; with a provider it says
                        // no location is available.
                        if (locationAdapter.provider() == null) {
                            Intent locationSettingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            ((Activity) getItemView().getContext())
                                    .startActivityForResult(locationSettingsIntent, 0);
                        }

                        Toaster toaster = new Toaster(getItemView().getContext());
                        toaster.show((locationAdapter.provider() != null)
                                ? R.string.menu_drawer_weather_location_na
                                : R.string.menu_drawer_weather_location_off, new Object[0]);
                    }
                } else localize.setVisibility(localize.isEnabled() ? View.VISIBLE : View.GONE);
            }
        }


        @Override
        public void onRecycled() {
            // nothing to do
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onEventBusEvent(EventBus.Event event) {
            switch (event.getName()) {
                case "event.srfapp.weatherLocationUpdate":
                    Location location = (Location) event.getDto();
                    // The button is enabled only when no location is known, so it is offered only
                    // when the user can still localize.
                    localize.setEnabled(location == null);
                    break;

                case "event.srfapp.weatherUpdate":
                    Collection<WeatherInfo> data = (Collection<WeatherInfo>) event.getDto();

                    // A null or empty forecast leads to the error state; otherwise the first
                    // entry's location name becomes the title.
                    if (data != null && data.size() != 0) {
                        setError(false);
                        title.setText(data.iterator().next().getLocationName());

                        // Without a location the localize button is shown and the title icon
                        // removed; with one, the button is hidden and the location icon shown.
                        if (localize.isEnabled()) {
                            localize.setVisibility(View.VISIBLE);
                            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        } else {
                            localize.setVisibility(View.GONE);
                            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.meteo_location_icon, 0, 0, 0);
                        }

                        // The list is replaced with a copy only when its contents differ, so an
                        // identical forecast does not trigger a relayout.
                        if (!data.equals(adapter.getItems())) {
                            adapter.setItems(new ArrayList<WeatherInfo>(data));
                            recyclerView.requestLayout();
                        }
                    } else {
                        setError(true);
                    }
                    break;
            }
        }
    }

    /**
     * Adds the given width as right spacing after every weather item except the last, so no gap
     * trails the row: with 5 items, positions 0 to 3 get the spacing and position 4 gets none.
     */
    static class WeatherItemDecorator
            extends RecyclerView.ItemDecoration {
        private final int width;

        WeatherItemDecorator(int width) {
            this.width = width;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            if (isLastStreamItem(parent, view)) {
                return;
            }

            outRect.right = width;
        }

        private boolean isLastStreamItem(RecyclerView parent, View view) {
            // Compares against the adapter's current item count, so the last position changes as
            // items are replaced.
            return parent.getChildAdapterPosition(view) == (parent.getAdapter().getItemCount() - 1);
        }
    }
}
