/*
 * Handles menu deeplinks by mapping the first breadcrumb entry to an activity command and starting
 * it. An unrecognised entry yields no command, and the returned Defer resolves false without
 * starting anything.
 */
package ch.srf.android.newsapp.route;

import androidx.annotation.NonNull;

import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.core.activity.command.OpenActivity;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.deeplink.model.Route;
import ch.srf.android.deeplink.schema.Menu;
import ch.srf.android.deeplink.util.Routing;
import ch.srf.android.newsapp.activity.BookmarkActivity;
import ch.srf.android.newsapp.activity.MenuActivity;
import ch.srf.android.newsapp.activity.SearchActivity;
import ch.srf.android.newsapp.activity.command.ShowMain;
import ch.srf.android.newsapp.activity.command.ShowNewsTickerDetail;

public class MenuRoute extends Route<Menu> {

    public MenuRoute(@NonNull final String pattern) {
        super(pattern, (match, context) -> {
            ActivityCommand activityCommand = matchActivityCommand(match.getDeeplink());
            // Short-circuits, so startActivity is never called for a null command.
            return new Defer<Boolean>().done(activityCommand != null && Routing.startActivity(context, match, activityCommand));
        });
    }

    /**
     * Picks the command from the first breadcrumb entry. Example: a breadcrumb starting with
     * "search" opens SearchActivity. "news" passes the menu deeplink to ShowMain, while "home"
     * starts ShowMain without it. Each command has toFront applied.
     */
    private static ActivityCommand matchActivityCommand(Menu menu) {
        switch (menu.getBreadcrumb()[0]) {
            case "bookmark":
                return new OpenActivity(BookmarkActivity.class).toFront();
            case "news":
                return new ShowMain(menu).toFront();
            case "search":
                return new OpenActivity(SearchActivity.class).toFront();
            case "moremenu":
                return new OpenActivity(MenuActivity.class).toFront();
            case "newsticker":
                return new ShowNewsTickerDetail(null).toFront();
            case "home":
                return new ShowMain().toFront();
        }
        return null;
    }
}
