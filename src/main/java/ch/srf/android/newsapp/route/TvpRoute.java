/*
 * Handles TV program deeplinks by starting the TV program screen for the channel taken from the
 * deeplink. It returns a Defer already resolved with whether the start succeeded.
 */
package ch.srf.android.newsapp.route;

import androidx.annotation.NonNull;

import ch.srf.android.core.defer.Defer;
import ch.srf.android.deeplink.model.Route;
import ch.srf.android.deeplink.util.Routing;
import ch.srf.android.newsapp.activity.command.ShowTvp;
import ch.srf.android.newsapp.route.schema.OpenTvpChannel;

public class TvpRoute extends Route<OpenTvpChannel> {

    public TvpRoute(@NonNull final String pattern) {
        super(pattern, (match, context) -> new Defer<Boolean>().done(Routing.startActivity(context, match, new ShowTvp(match.getDeeplink().getChannel()))));
    }
}
