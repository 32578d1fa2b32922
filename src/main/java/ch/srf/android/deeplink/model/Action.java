package ch.srf.android.deeplink.model;

import android.content.Context;

import androidx.annotation.NonNull;

import ch.srf.android.core.defer.Defer;
import ch.srf.android.deeplink.schema.Deeplink;

/**
 * What a route does when it starts or stops. The Defer resolves with whether the action succeeded.
 */
public interface Action<T extends Deeplink> {

    @NonNull
    Defer<Boolean> run(@NonNull RouteMatch<T> routeMatch, @NonNull Context context);

}
