package ch.srf.android.newsapp.route;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.NonNull;

import ch.srf.android.core.activity.command.OpenActivity;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.deeplink.model.Route;
import ch.srf.android.deeplink.router.Router;
import ch.srf.android.deeplink.router.RouterFactoryDefault;
import ch.srf.android.deeplink.schema.Eyewitness;
import ch.srf.android.deeplink.schema.parser.LegacyParams;
import ch.srf.android.deeplink.util.Routing;
import ch.srf.android.newsapp.activity.EyeWitnessActivity;
import ch.srf.android.newsapp.activity.MainActivity;
import ch.srf.android.newsapp.route.schema.CreateBookmark;
import ch.srf.android.newsapp.route.schema.OpenTvpChannel;

/**
 * The app's router: the library's schemas, rewrites and routes (media, webview), plus the app's
 * screens. A link that no route takes opens the main screen.
 */
public class RouterFactory extends RouterFactoryDefault {

    @Override
    @NonNull
    public Router create(@NonNull Context context, @NonNull Pair<String, String> uriSchemas) {
        Router router = super.create(context, uriSchemas);

        // the app's own schemas
        router.getParser().setSchema("tvpchannel", OpenTvpChannel.class);
        router.getParser().setSchemaParams("tvpchannel", LegacyParams.getDeeplinkResolver());
        router.getParser().setSchema(CreateBookmark.HOST, CreateBookmark.class);

        // Rewrites put the second schema in place, so every pattern accepts both.
        String schemas = "(" + uriSchemas.first + "|" + uriSchemas.second + ")";
        router.addRoute(new ArticleRoute(schemas + ":\\/\\/article\\?.*"));
        router.addRoute(new LandingPageRoute(schemas + ":\\/\\/landingpage\\?.*"));
        router.addRoute(new HomeRoute(schemas + ":\\/\\/home(\\?.*)?"));
        router.addRoute(new MenuRoute(schemas + ":\\/\\/menu\\?.*"));
        router.addRoute(new TvpRoute(schemas + ":\\/\\/tvpchannel\\?.*"));
        router.addRoute(new CreateBookmarkRoute(schemas + ":\\/\\/" + CreateBookmark.HOST + "\\?.*"));
        router.addRoute(new Route<Eyewitness>(schemas + ":\\/\\/" + Eyewitness.HOST + "(\\?.*)?", (match, context1) ->
                new Defer<Boolean>().done(Routing.startActivity(context1, match, new OpenActivity(EyeWitnessActivity.class).toFront()))));

        // The fallback may be started from the application context, hence a new task.
        router.setFallback(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        return router;
    }
}
