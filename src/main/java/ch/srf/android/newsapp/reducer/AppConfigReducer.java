/*
 * Loads the remote app configuration JSON, stores it in the database as the "appConfig" setting,
 * and turns its menu tree into navigation items. getRemoteConfigRequest fetches only when forced
 * or when nothing is stored, and in both cases reads the result back from the database.
 * getNavItems runs that request, builds a MenuAdapter from the stored menu, may insert a
 * latest-articles entry depending on an A/B setting, and flattens the items at the requested
 * depth. getNavItem answers from an in-memory URI index when it can; otherwise it searches a
 * getNavItems result and records hits in that index.
 */
package ch.srf.android.newsapp.reducer;

import ch.srf.android.Srf;
import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.intf.callback.PreparableCallback;
import ch.srf.android.core.util.Assertion;
import ch.srf.android.core.util.Environment;
import ch.srf.android.core.util.JsonAccessor;
import ch.srf.android.core.util.StringUtils;
import ch.srf.android.newsapp.Constants;
import ch.srf.android.newsapp.config.RemoteConfigurator;
import ch.srf.android.newsapp.entity.NavItem;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.menu.LandingPageMenuItem;
import ch.srf.android.newsapp.menu.MenuAdapter;
import ch.srf.android.newsapp.menu.MenuItem;
import ch.srf.android.newsapp.persistence.OrmDatabase;
import ch.srf.android.newsapp.util.SettingsUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class AppConfigReducer extends AbstractReducer<AppConfigReducer.Resource, OrmDatabase> implements BeanContextAware, RemoteConfigurator.DataSource {

    /**
     * URI-to-NavItem cache filled by findNavItem and checked first by getNavItem and findNavItem.
     */
    private Map<String, NavItem> navItemIndex = new HashMap<>();
    private BeanContext beanContext;
    private ch.srf.android.newsapp.converter.EntityConverter entityConverter = new ch.srf.android.newsapp.converter.EntityConverter();

    public AppConfigReducer() {
        super(Resource.class);
    }

    /**
     * Creates an instance whose base URL is the given string instead of the BASE field of
     * Resource.
     */
    public static AppConfigReducer newInstance(String base) {
        return new AppConfigReducer() {
            @Override
            protected String getBase() {
                return base;
            }
        };
    }

    @Override
    public BeanContext getBeanContext() {
        return beanContext;
    }

    @Override
    public void setBeanContext(BeanContext beanContext) {
        this.beanContext = beanContext;
    }

    @Override
    public Reducer.Request<JsonAccessor> getRemoteConfigRequest(boolean force) {
        // The first lambda refreshes the stored setting and the second reads it back as a
        // JsonAccessor, wrapping null when nothing is stored. With force false and a setting
        // already present, the first lambda does no network access.
        return new RequestAdapter<>(() -> {
            Setting setting = db().getSetting("appConfig");

            if (force || setting == null) {
                Response<Object> response = getResource().getAppConfig(getFileName()).execute();
                // A failed response throws here, before anything is written, so the stored config
                // stays unchanged.
                Assertion.assertResponseOk(response);

                // A new setting gets name "appConfig", role "system" and the largest int sort
                // value. An existing setting keeps these and only has its value replaced.
                if (setting == null) {
                    setting = new Setting();
                    setting.setName("appConfig");
                    setting.setRole("system");
                    setting.setSort(Integer.MAX_VALUE);
                }

                // Overwrites the setting's value with the fetched body serialized as JSON, then
                // persists it.
                setting = new SettingBuilder(response.body(), setting).build();
                db().updateSetting(setting);
            }
        }, () -> {
            Setting setting = db().getSetting("appConfig");
            return new JsonAccessor(setting != null ? setting.getJson() : null);
        }, force);
    }

    public Reducer.Defer getNavItem(final String uri, Callback<NavItem> callback) {
        // An indexed hit is delivered through a Defer that is resolved at once, with no request
        // made.
        NavItem navItem = navItemIndex.get(uri);
        if (navItem != null) {
            Defer<NavItem> defer = new Defer<NavItem>().callback(callback);
            defer.resolve(navItem);
            return defer;
        } else {
            // Single-slot holder that lets a lambda hand a result to another lambda. The third
            // lambda stores the search hit, and the first reports it, or null when the URI was not
            // found.
            final List<NavItem> container = new ArrayList<>();
            return getNavItems(new Callback2<Collection<NavItem>>(
                    v -> {
                        callback.onSuccess(container.size() > 0 ? container.get(0) : null);
                        return v;
                    },
                    t -> {
                        callback.onError(t);
                        return t;
                    },
                    v -> {
                        NavItem x = findNavItem(uri, v);
                        if (x != null) {
                            container.add(x);
                        }
                        return v;
                    }), false, 0);
        }
    }

    /**
     * level selects how deep in the menu tree items are taken: 0 gives the top-level entries, 1
     * their children, and so on. ignoreCache is passed on as the force flag of the config request.
     */
    public Reducer.Defer getNavItems(Callback<Collection<NavItem>> callback, boolean ignoreCache, final int level) {

        // Filled in the third lambda and handed to callback.onSuccess in the first, so the caller
        // receives the flattened list rather than the JsonAccessor.
        final List<NavItem> navItems = new ArrayList<NavItem>();

        return call(getRemoteConfigRequest(ignoreCache),
                new Callback2<JsonAccessor>(
                        v -> {
                            if (callback != null) {
                                callback.onSuccess(navItems);
                            }
                            return v;
                        },
                        t -> {
                            if (callback != null) {
                                callback.onError(t);
                            }
                            return t;
                        },
                        v -> {
                            // Reads the setting that the config request has just stored. Building
                            // the menu expects it to exist and to contain a "menu" array.
                            MenuAdapterBuilder builder = new MenuAdapterBuilder(db().getSetting("appConfig"));
                            MenuAdapter adapter = builder.build();

                            // A/B values 1 and 4 add the latest-articles entry at index 1 and
                            // value 2 adds it at index 2. Any other value leaves the menu as
                            // configured. For example, value 2 puts the entry at position 2, after
                            // the first two configured items.
                            int abTestSetting = SettingsUtil.getTransientSettings().getAsInt("abTestLatestArticles");
                            if (abTestSetting == 1 || abTestSetting == 2 || abTestSetting == 4) {
                                LandingPageMenuItem latestArticlesItem = new LandingPageMenuItem();
                                latestArticlesItem.setId("latestarticles");
                                latestArticlesItem.setTitle(beanContext.getContext().getString(ch.srf.android.newsapp.R.string.menu_drawer_item_latest_articles));
                                latestArticlesItem.setUrl(Constants.LATEST_ARTICLES_URL);
                                latestArticlesItem.setResourceId(0);
                                latestArticlesItem.setPresentation("default");
                                latestArticlesItem.setModule("Säulen-Navigation");
                                latestArticlesItem.setStartLevel(1);

                                if (abTestSetting == 1 || abTestSetting == 4) {
                                    adapter.addItemAtIndex(1, latestArticlesItem);
                                } else /* == 2 */ {
                                    adapter.addItemAtIndex(2, latestArticlesItem);
                                }
                            }

                            for (MenuItem item : adapter.getItems()) {
                                // Each top-level menu item is the root, at depth 0, for
                                // extractNavItems.
                                navItems.addAll(extractNavItems(item, level, 0));
                            }

                            // Lets a preparable caller see the flattened list before onSuccess
                            // delivers it.
                            if (callback instanceof PreparableCallback) {
                                ((PreparableCallback) callback).onPrepare(navItems);
                            }
                            return v;
                        }));

    }

    public interface Resource {
        @GET("{file}")
        Call<Object> getAppConfig(@Path("file") String file);
    }

    private String getFileName() {
        // Stage maps to "stage", Test to "dev", and anything else to "prod". For example, prod
        // with version "6.5.1" gives "app_config_prod_6_5.json".
        String environment = Environment.valueOf(Srf.Configuration.getEnvironment()) == Environment.Stage ? "stage" : Environment.valueOf(Srf.Configuration.getEnvironment()) == Environment.Test ? "dev" : "prod";
        String version = "6.5.1";
        // Splitting on dot or hyphen and keeping only the first two parts means that a patch or
        // suffix part never changes the file name.
        String versionPrefix = version.split("(\\.|-)")[0];
        String versionSuffix = version.split("(\\.|-)")[1];

        return StringUtils.format("app_config_{0}_{1}_{2}.json", environment, versionPrefix, versionSuffix);
    }

    /**
     * Serializes the remote body to JSON with Gson and stores it as the value of the template
     * setting. The template instance itself is changed and returned.
     */
    static class SettingBuilder {
        Object result;
        Setting template;

        SettingBuilder(Object remoteResult, Setting setting) {
            result = remoteResult;
            template = setting;
        }

        Setting build() {
            Setting setting = this.template;
            Gson gson = new Gson();
            setting.setValue(gson.toJson(result));

            return setting;
        }
    }

    /**
     * Turns the "menu" array of the stored config into LandingPageMenuItems. The item flagged
     * isDefault becomes the adapter's selection; if several are flagged, the last one visited
     * wins.
     */
    static class MenuAdapterBuilder {
        private Setting setting;
        private MenuItem selected;

        MenuAdapterBuilder(Setting appConfig) {
            this.setting = appConfig;
        }

        MenuAdapter build() {
            MenuAdapter adapter = new MenuAdapter();
            // Assumes the stored JSON is an object holding a "menu" array.
            adapter.addItems(toMenuItems(setting.getJson().getAsJsonObject().getAsJsonArray("menu")));
            adapter.setSelected(selected);

            return adapter;
        }

        private Collection<MenuItem> toMenuItems(JsonArray tree) {
            Collection<MenuItem> collection = new ArrayList<>();

            for (JsonElement e : tree) {

                LandingPageMenuItem n = new LandingPageMenuItem();
                n.setModule("Säulen-Navigation");
                n.setStartLevel(1);

                // A nested array becomes an item with no id or title whose children are that
                // array's elements.
                if (e.isJsonArray()) {
                    n.setChildren(toMenuItems(((JsonArray) e)));
                } else {
                    JsonObject node = (JsonObject) e;

                    // Object nodes must have id and title. url is optional, presentation defaults
                    // to "default", and children come from "nodes", or an empty list when "nodes"
                    // is absent.
                    n.setId(node.get("id").getAsString());
                    n.setTitle(node.get("title").getAsString());
                    n.setUrl(node.has("url") ? node.get("url").getAsString() : null);
                    n.setPresentation(node.has("presentation") ? node.get("presentation").getAsString() : "default");
                    n.setChildren(
                            node.has("nodes") ? toMenuItems(node.getAsJsonArray("nodes")) : new ArrayList<MenuItem>()
                    );
                    // A missing showAsLogo counts as false.
                    n.setShowAsLogo(node.has("showAsLogo") && node.get("showAsLogo").getAsBoolean());

                    if (node.has("isDefault") && node.get("isDefault").getAsBoolean()) {
                        selected = n;
                    }
                }

                // Only items without children are selectable, and untitled items, such as
                // nested-array groups, are kept out of breadcrumbs.
                n.setSelectable(!n.hasChildren());
                n.setExcludeFromBreadcrumb(n.getTitle() == null);

                collection.add(n);
            }

            return collection;
        }
    }

    /**
     * Depth-first search by URI that checks the index first. A match at any depth is cached under
     * the URI and ends the loop.
     */
    private NavItem findNavItem(String uri, Collection<NavItem> items) {
        NavItem item = navItemIndex.get(uri);
        if (item != null) {
            return item;
        }

        for (NavItem i : items) {
            if (uri.equals(i.getUri())) {
                item = i;
            } else if (i.hasChildren()) {
                item = findNavItem(uri, i.getChildren());
            }

            if (item != null) {
                navItemIndex.put(uri, item);
                break;
            }
        }

        return item;
    }

    /**
     * Descends from level to targetLevel and converts only the items exactly at that depth, so a
     * branch that ends above that depth contributes nothing. For example, targetLevel 1 on a root
     * with two children yields those two children.
     */
    private Collection<NavItem> extractNavItems(MenuItem item, int targetLevel, int level) {
        final List<NavItem> navItems = new ArrayList<>();
        if (level == targetLevel) {
            navItems.add(entityConverter.toNavItem(item, null));
        } else {
            for (MenuItem aItem : item.getChildren()) {
                navItems.addAll(extractNavItems(aItem, targetLevel, level + 1));
            }
        }
        return navItems;
    }

}
