/*
 * Records one successful routing: the id Router draws from its static counter, the matched Route
 * and the deeplink parsed from the rewritten URI. Router stores it under that id until
 * popRouteMatch removes it.
 */
package ch.srf.android.deeplink.model;

import androidx.annotation.NonNull;

import ch.srf.android.deeplink.schema.Deeplink;

public class RouteMatch<T extends Deeplink> {

    private final int id;
    private final Route<T> route;
    private final T deeplink;

    public RouteMatch(int id, @NonNull Route<T> route, @NonNull T deeplink) {
        this.id = id;
        this.route = route;
        this.deeplink = deeplink;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public Route<T> getRoute() {
        return route;
    }

    @NonNull
    public T getDeeplink() {
        return deeplink;
    }

    @Override
    public String toString() {
        return "RouteMatch{" +
                "id=" + id +
                ", route=" + route +
                ", deeplink=" + deeplink +
                '}';
    }
}
