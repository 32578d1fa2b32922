/*
 * Resolves deeplink URIs into actions. doRoute rewrites the URI with the second schema and parses
 * it into a Deeplink with the SchemaParser. It then picks the first registered Route whose pattern
 * matches, stores a RouteMatch under a fresh id, notifies listeners and runs the route's onStart.
 * A parse miss, no matching route or a SchemaParserException starts the fallback Intent instead.
 * Each of these paths resolves the returned Defer with a Result and passes listeners the original,
 * unrewritten URI.
 */
package ch.srf.android.deeplink.router;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.deeplink.model.Route;
import ch.srf.android.deeplink.model.RouteMatch;
import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.schema.parser.SchemaParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Router {

    /**
     * Static, so ids are unique across all Router instances in the process, starting at 1.
     */
    private static int routeMatchId = 1;

    public interface OnRouteListener {

        void onRoute(@NonNull Uri uri, @Nullable RouteMatch<?> routeMatch);

    }

    private Intent fallback;
    private Pair<String, String> uriSchemas;
    /**
     * Every successful match is stored here by id and stays until popRouteMatch is called with
     * that id.
     */
    private final SparseArray<RouteMatch<?>> routeMatches = new SparseArray<>();
    private final List<Route<?>> routes = new ArrayList<>();
    private SchemaParser parser = new SchemaParser();
    private Rewrites rewrites = new Rewrites();
    private final List<OnRouteListener> onRouteListeners = new ArrayList<>();

    public SchemaParser getParser() {
        return parser;
    }

    public void setParser(@NonNull SchemaParser parser) {
        this.parser = parser;
    }

    public Intent getFallback() {
        return fallback;
    }

    public void setFallback(Intent fallback) {
        this.fallback = fallback;
    }

    public Rewrites getRewrites() {
        return rewrites;
    }

    public void setRewrites(Rewrites rewrites) {
        this.rewrites = rewrites;
    }

    public void addRoute(Route<?> route) {
        routes.add(route);
    }

    public void removeRoute(Route<?> route) {
        routes.remove(route);
    }

    /**
     * This also forwards the pair to the current parser; a parser set later with setParser does
     * not receive it, so set the parser first. doRewrite reads this pair, so it must be set before
     * routing.
     */
    public void setUriSchemas(Pair<String, String> uriSchemas) {
        this.uriSchemas = uriSchemas;
        parser.setUriSchemas(this.uriSchemas);
    }

    public Pair<String, String> getUriSchemas() {
        return uriSchemas;
    }

    /**
     * The cast is unchecked: the caller chooses T, and an id that is absent yields null.
     */
    public <T extends Deeplink> RouteMatch<T> getRouteMatch(int id) {
        return (RouteMatch<T>) routeMatches.get(id);
    }

    public <T extends Deeplink> RouteMatch<T> popRouteMatch(int id) {
        RouteMatch<T> routeMatch = (RouteMatch<T>) routeMatches.get(id);
        routeMatches.remove(id);
        return routeMatch;
    }

    /**
     * On a fallback path routeMatch is null and success tells whether a fallback Intent was
     * started; otherwise success is the result of onStart.
     */
    public static class Result<T extends Deeplink> {
        private final boolean success;
        private final RouteMatch<T> routeMatch;

        public Result(boolean success, RouteMatch<T> routeMatch) {
            this.success = success;
            this.routeMatch = routeMatch;
        }

        public RouteMatch<T> getRouteMatch() {
            return routeMatch;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public Defer<Result<?>> doRoute(@NonNull Uri uri) {
        return doRoute(uri, Srf.Configuration.getApplication());
    }

    public Defer<Result<?>> doRoute(@NonNull Uri uri, @NonNull Context context) {
        Defer<Result<?>> defer = new Defer<>();
        // doRoute always rewrites with the second schema; only a direct call to doRewrite with
        // true substitutes the first.
        Uri rewrittenUri = doRewrite(uri, false);
        RouteMatch<?> routeMatch = null;
        try {
            Deeplink deeplink = parser.parse(rewrittenUri);
            if (deeplink == null) {
                fireOnRoute(uri, null);
                executeFallback(context).then(success -> defer.done(new Result<>(success, null)));
                return defer;
            }
            // Matching runs on the rewritten URI only after parsing succeeded, so a URI with no
            // schema or no route ends in the fallback either way.
            Route<Deeplink> route = (Route<Deeplink>) match(rewrittenUri);
            if (route == null) {
                fireOnRoute(uri, null);
                executeFallback(context).then(success -> defer.done(new Result<>(success, null)));
                return defer;
            }
            // The match is stored before listeners and onStart run, so both can look it up by id.
            RouteMatch<Deeplink> finalRouteMatch = new RouteMatch<>(routeMatchId++, route, deeplink);
            routeMatch = finalRouteMatch;
            routeMatches.append(finalRouteMatch.getId(), finalRouteMatch);
            fireOnRoute(uri, finalRouteMatch);
            route.getOnStart().run(finalRouteMatch, context).then(success -> defer.done(new Result<>(success, finalRouteMatch)));
            return defer;
        } catch (SchemaParserException e) {
            LogHelper.log(this, LogHelper.WARN, "routing error", e);
            fireOnRoute(uri, null);
            executeFallback(context).then(success -> defer.done(new Result<>(success, null)));
            return defer;
        }
    }

    public Uri doRewrite(Uri uri, boolean openInExternalBrowser) {
        return rewrites.doRewrite(uri, openInExternalBrowser ? uriSchemas.first : uriSchemas.second);
    }

    public void addOnRouteListener(OnRouteListener listener) {
        onRouteListeners.add(listener);
    }

    public void removeOnRouteListener(OnRouteListener listener) {
        onRouteListeners.remove(listener);
    }

    /**
     * Routes are tried in the order they were added. Each pattern is compiled on every call and
     * matched case-insensitively against the whole percent-decoded URI.
     */
    private Route<?> match(Uri uri) {
        for (Route<?> route : routes) {
            Pattern pattern = Pattern.compile(route.getPattern(), Pattern.CASE_INSENSITIVE);
            if (pattern.matcher(Uri.decode(uri.toString())).matches()) {
                return route;
            }
        }
        return null;
    }

    private Defer<Boolean> executeFallback(@NonNull final Context context) {
        return DeferFactory.getInstance().forSyncTask(() -> {
            // The fallback field is read when the task runs; with none set the result is false and
            // nothing starts.
            Intent fallback = this.fallback;
            if (fallback != null) {
                context.startActivity(fallback);
                return true;
            }
            return false;
        }, 0L);
    }

    private void fireOnRoute(@NonNull final Uri uri, @Nullable final RouteMatch<?> routeMatch) {
        // Copying the list lets listeners add or remove listeners during dispatch without
        // affecting this round.
        List<OnRouteListener> onRouteListeners = new ArrayList<>(this.onRouteListeners);
        DeferFactory.getInstance().forSyncTask(() -> {
            for (OnRouteListener onRouteListener : onRouteListeners) {
                onRouteListener.onRoute(uri, routeMatch);
            }
            return false;
        }, 0L);
    }

}
