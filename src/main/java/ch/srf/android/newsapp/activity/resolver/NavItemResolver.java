package ch.srf.android.newsapp.activity.resolver;

import android.util.Pair;

import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.newsapp.entity.NavItem;

import java.util.Collection;

/**
 * Resolves navigation items for a landing page link and hands them to the callback as a pair.
 */
public interface NavItemResolver {

    /**
     * Resolves the navigation items for a landing page link.
     *
     * @param link a landing page link.
     * @param callback the callback to run if navigation items are resolved.
     */
    void getNavItems(String link, Callback<Pair<NavItem, Collection<NavItem>>> callback);

}
