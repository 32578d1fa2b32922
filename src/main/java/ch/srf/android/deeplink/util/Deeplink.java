/*
 * Turns deeplink text into typed schema objects through the configured deeplink router, and seeds
 * builders from existing links. Each entry point gets the router from Srf.Configuration, passes
 * the Uri through its doRewrite step, and then hands the result to the router's parser. The
 * toSchemaObject overloads only supply defaults (rewrite on, other apps' schemas off), and all of
 * them end in the Uri version. The returned T is an unchecked cast, so a type mismatch shows up as
 * a ClassCastException where the caller assigns the result.
 */
package ch.srf.android.deeplink.util;

import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.deeplink.router.Router;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.eco.SrfApp;

public class Deeplink {

    /**
     * Rewrites with the flag false and parses the link, then uses the parsed object as the
     * builder's template. The schema class is the first interface that object's class declares, so
     * a parsed class declaring no interface fails here with an index exception.
     */
    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> DeeplinkBuilder<T> newBuilder(@NonNull String uri, @NonNull DeeplinkBuilder.Injector<T> injector) throws SchemaParserException {
        Router router = Srf.Configuration.getDeeplinkRouter();
        Uri rewroteUri = router.doRewrite(Uri.parse(uri), false);
        ch.srf.android.deeplink.schema.Deeplink deeplink = router.getParser().parse(rewroteUri);
        return new DeeplinkBuilder<>((Class<T>) deeplink.getClass().getInterfaces()[0], injector, (T) deeplink);
    }

    /**
     * Uses the default rewrite and only the configured schemas, so a link the parser rejects
     * throws SchemaParserException instead of returning false. The check passes for the exact
     * class and for any supertype or interface of it.
     */
    public static boolean isOfType(@NonNull Uri uri, @NonNull Class<? extends ch.srf.android.deeplink.schema.Deeplink> type) throws SchemaParserException {
        ch.srf.android.deeplink.schema.Deeplink deeplink = toSchemaObject(uri);
        return type.isAssignableFrom(deeplink.getClass());
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull String uri) throws SchemaParserException {
        return toSchemaObject(uri, true);
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull String uri, boolean doRewrite) throws SchemaParserException {
        return toSchemaObject(uri, doRewrite, false);
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull String uri, boolean doRewrite, boolean forAllApps) throws SchemaParserException {
        return toSchemaObject(Uri.parse(uri), doRewrite, forAllApps);
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull TypedUri uri) throws SchemaParserException {
        return toSchemaObject(uri, true);
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull TypedUri uri, boolean doRewrite) throws SchemaParserException {
        return toSchemaObject(uri, doRewrite, false);
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull TypedUri uri, boolean doRewrite, boolean forAllApps) throws SchemaParserException {
        return toSchemaObject(uri.toUri(), doRewrite, forAllApps);
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull Uri uri) throws SchemaParserException {
        return toSchemaObject(uri, true);
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull Uri uri, boolean doRewrite) throws SchemaParserException {
        return toSchemaObject(uri, doRewrite, false);
    }

    @NonNull
    public static <T extends ch.srf.android.deeplink.schema.Deeplink> T toSchemaObject(@NonNull Uri uri, boolean doRewrite, boolean forAllApps) throws SchemaParserException {
        Router router = Srf.Configuration.getDeeplinkRouter();
        Uri rewroteUri = router.doRewrite(uri, doRewrite);
        // With forAllApps the parser accepts five schemas: both entries of its configured pair
        // plus the sport, news and meteo app schemas, so links meant for a sibling app still
        // parse.
        if (forAllApps) {
            // accept the configured schemas as well as those of all SRF apps
            Pair uriSchemas = router.getParser().getUriSchemas();
            return router.getParser().parse(rewroteUri, new String[]{(String) uriSchemas.first, (String) uriSchemas.second, SrfApp.SPORT.schema, SrfApp.NEWS.schema, SrfApp.METEO.schema});
        } else {
            return router.getParser().parse(rewroteUri);
        }
    }

}
