/*
 * Handles home deeplinks by starting the main screen. It returns a Defer already resolved with
 * whether the start succeeded.
 */
package ch.srf.android.newsapp.route;

import androidx.annotation.NonNull;

import ch.srf.android.core.defer.Defer;
import ch.srf.android.deeplink.model.Route;
import ch.srf.android.deeplink.schema.Home;
import ch.srf.android.deeplink.util.Routing;
import ch.srf.android.newsapp.activity.command.ShowMain;

public class HomeRoute extends Route<Home> {

    public HomeRoute(@NonNull final String pattern) {
        super(pattern, (match, context) -> new Defer<Boolean>().done(Routing.startActivity(context, match, new ShowMain())));
    }
}
