/*
 * Carries a router match to a started activity as an int id extra, and looks the match up again
 * from the receiving intent.
 */
package ch.srf.android.deeplink.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.deeplink.model.RouteMatch;

public class Routing {
    /**
     * Gives the command the hosting activity's intent when the context resolves to one, then adds
     * the id extra and launches, returning the launch result.
     */
    public static boolean startActivity(Context context, RouteMatch match, ActivityCommand stageActivity) {
        Activity activity = ContextUtil.getActivity(context);
        if (activity != null) {
            stageActivity.intended(activity.getIntent());
        }
        stageActivity.withArg("ch.srf.android.deeplink#routeMatch", match.getId());
        return stageActivity.launch(context);
    }

    @Nullable
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> RouteMatch<T> findRouteMatch(Intent intent, boolean pop) {
        if (intent.hasExtra("ch.srf.android.deeplink#routeMatch")) {
            int key = intent.getIntExtra("ch.srf.android.deeplink#routeMatch", 0);
            // An id of 0 counts as no match, which is also getIntExtra's default here. The pop
            // flag picks popRouteMatch over getRouteMatch.
            if (key != 0) {
                if (pop) {
                    return Srf.Configuration.getDeeplinkRouter().popRouteMatch(key);
                } else {
                    return Srf.Configuration.getDeeplinkRouter().getRouteMatch(key);
                }
            }
        }
        return null;
    }
}
