/*
 * Builds the default Router. It stores the schema pair first so the parser and doRewrite can use
 * it, then registers NORMAL-priority rewrites that turn legacy hosts under the first schema into
 * current ones. It maps each host name to a Deeplink class and a parameter resolver in the parser,
 * loads further rewrites from a raw JSON resource, and adds routes for media and webview links
 * under either schema. Because Rewrites tries the newest rule of a priority first, the resource
 * rules run before every rule coded here.
 */
package ch.srf.android.deeplink.router;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import ch.srf.android.R;
import ch.srf.android.core.activity.command.ViewCommand;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.deeplink.model.Rewrite;
import ch.srf.android.deeplink.model.Route;
import ch.srf.android.deeplink.schema.Acknowledgement;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.Eyewitness;
import ch.srf.android.deeplink.schema.Home;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.deeplink.schema.Media;
import ch.srf.android.deeplink.schema.Menu;
import ch.srf.android.deeplink.schema.SportContest;
import ch.srf.android.deeplink.schema.SportEvent;
import ch.srf.android.deeplink.schema.SportSpecialEvent;
import ch.srf.android.deeplink.schema.Webview;
import ch.srf.android.deeplink.schema.parser.LegacyParams;
import ch.srf.android.deeplink.util.Routing;
import ch.srf.android.eco.cms.CmsPageArticle;
import ch.srf.android.eco.cms.CmsPageLandingPage;
import ch.srf.android.media.activity.command.OpenMediaPlayer;
import ch.srf.android.media.util.Urn;

import java.util.Map;

public class RouterFactoryDefault implements RouterFactory {

    public RouterFactoryDefault() {
    }

    @Override
    @NonNull
    public Router create(@NonNull Context context, @NonNull Pair<String, String> uriSchemas) {
        Router router = new Router();

        // The schemas are set before anything else so the parser receives them and doRewrite can
        // read them.
        router.setUriSchemas(uriSchemas);

        // add pre rewrite definitions
        router.getRewrites().addRewrite(new Rewrite(uriSchemas.first + ":\\/\\/augenzeuge", uriSchemas.first+"://eyewitness"));
        router.getRewrites().addRewrite(new Rewrite(uriSchemas.first + ":\\/\\/item\\?(.*)", uriSchemas.first+"://article?{1}"));
        router.getRewrites().addRewrite(new Rewrite(uriSchemas.first + ":\\/\\/mediaevent\\?(.*)", uriSchemas.first+"://media?{1}"));
        // The [a-z0-9-]* group cannot cross an ampersand and the whole URI must match, so audio_id
        // must be the last parameter; group 3 holds its value, which is appended as a URN.
        router.getRewrites().addRewrite(new Rewrite(uriSchemas.first + ":\\/\\/mediaevent\\?(.*(audio_id=([a-z0-9-]*)))", uriSchemas.first+"://media?{1}&urn=urn:srf:audio:{3}"));
        router.getRewrites().addRewrite(new Rewrite(uriSchemas.first + ":\\/\\/mediaevent\\?(.*(video_id=([a-z0-9-]*)))", uriSchemas.first+"://media?{1}&urn=urn:srf:video:{3}"));
        router.getRewrites().addRewrite(new Rewrite(uriSchemas.first + ":\\/\\/browser\\?(.*)", uriSchemas.first+"://webview?{1}"));

        router.getRewrites().addRewrite(new Rewrite(uriSchemas.first + ":\\/\\/column\\?(.*)", uriSchemas.first+"://sportcontest?{1}"));
        router.getRewrites().addRewrite(new Rewrite(uriSchemas.first + ":\\/\\/event\\?(.*)", uriSchemas.first+"://sportevent?{1}"));

        // add schema param mapping
        router.getParser().setSchemaParams("sportcontest", LegacyParams.getSportContestParamResolver());
        router.getParser().setSchemaParams("sportevent", LegacyParams.getSportEventParamResolver());
        // Special sport events reuse the sport event resolver.
        router.getParser().setSchemaParams("sportspecialevent", LegacyParams.getSportEventParamResolver());
        router.getParser().setSchemaParams("webview", LegacyParams.getDeeplinkResolver());
        router.getParser().setSchemaParams("home", LegacyParams.getDeeplinkResolver());
        router.getParser().setSchemaParams("acknowledgement", LegacyParams.getDeeplinkResolver());
        router.getParser().setSchemaParams("eyewitness", LegacyParams.getDeeplinkResolver());

        // add schemas
        router.getParser().setSchema("webview", Webview.class);
        router.getParser().setSchema("home", Home.class);
        router.getParser().setSchema("acknowledgement", Acknowledgement.class);
        router.getParser().setSchema("eyewitness", Eyewitness.class);
        router.getParser().setSchema("sportcontest", SportContest.class);
        router.getParser().setSchema("sportevent", SportEvent.class);
        router.getParser().setSchema("sportspecialevent", SportSpecialEvent.class);
        router.getParser().setSchema("menu", Menu.class);
        // The menu resolver adds type, defaulting to na when the query has none.
        router.getParser().setSchemaParams("menu", uri -> {
            Map<String, String> params = LegacyParams.getDeeplinkResolver().get(uri);
            String type = uri.getQueryParameter("type");
            if (type == null) {
                type = "na";
            }
            params.put("type", type);
            return params;
        });
        router.getParser().setSchema("media", Media.class);
        // The media resolver fills in what Media needs. When no urn is given, it builds a URN from
        // video_id, else audio_id, else id, together with type. It sets standAlone to true when
        // absent, and derives position in milliseconds from startTime in seconds.
        router.getParser().setSchemaParams("media", uri -> {
            Map<String, String> params = LegacyParams.getDeeplinkResolver().get(uri);
            if (uri.getQueryParameter("urn") == null) {
                Urn urn;
                if (uri.getQueryParameter("video_id") != null) {
                    urn = new Urn(uri.getQueryParameter("video_id"), uri.getQueryParameter("type"));
                } else if (uri.getQueryParameter("audio_id") != null) {
                    urn = new Urn(uri.getQueryParameter("audio_id"), uri.getQueryParameter("type"));
                } else {
                    urn = new Urn(uri.getQueryParameter("id"), uri.getQueryParameter("type"));
                }
                params.put("urn", urn.toString());
            }
            if (uri.getQueryParameter("standAlone") == null) {
                params.put("standAlone", Boolean.TRUE.toString());
            }
            String startTime = uri.getQueryParameter("startTime");
            if (startTime != null) {
                // The cast truncates: startTime 12.3456 gives 12345.6 and so position 12345.
                long startTimeMs = (long)(Double.parseDouble(startTime)*1000);
                params.put("position", String.valueOf(startTimeMs));
            }
            return params;
        });
        router.getParser().setSchema("article", Article.class);
        router.getParser().setSchemaParams("article", uri -> {
            Map<String, String> params = LegacyParams.getDeeplinkResolver().get(uri);
            // The page for the id query parameter is looked up with CmsPageArticle.valueOf, and
            // its URL is stored as url; the landing page resolver below does the same with
            // CmsPageLandingPage.
            CmsPageArticle cmsPage = CmsPageArticle.valueOf(uri.getQueryParameter("id"));
            params.put("url", cmsPage.getUrl());
            return params;
        });
        router.getParser().setSchema("landingpage", LandingPage.class);
        router.getParser().setSchemaParams("landingpage", uri -> {
            Map<String, String> params = LegacyParams.getDeeplinkResolver().get(uri);
            CmsPageLandingPage cmsPage = CmsPageLandingPage.valueOf(uri.getQueryParameter("id"));
            params.put("url", cmsPage.getUrl());
            return params;
        });

        // Load rewrites
        router.getRewrites().loadFromResources(context, R.raw.srf_router_rewrites);

        // Add routes
        String schemas = "(" + uriSchemas.first + "|" + uriSchemas.second + ")";
        // Routes match either schema through the alternation group. The media route opens the
        // player for the deeplink's URN and standAlone flag, starting at its position or at -1
        // when none is set. It resolves the Defer at once with the result of
        // Routing.startActivity.
        router.addRoute(new Route<Media>(schemas + ":\\/\\/media\\?.*", (routeMatch, context1) -> {
            return new Defer<Boolean>().done(Routing.startActivity(context1, routeMatch,
                    new OpenMediaPlayer(Urn.parse(routeMatch.getDeeplink().getUrn()), routeMatch.getDeeplink().isStandAlone())
                            .position(routeMatch.getDeeplink().getPosition() != null ? routeMatch.getDeeplink().getPosition() : -1)));
        }));
        // Opens the deeplink's URL through ViewCommand and resolves the Defer with the result of
        // launch.
        router.addRoute(new Route<Webview>(schemas + ":\\/\\/webview\\?.*", (routeMatch, context1) -> {
            return new Defer<Boolean>().done(new ViewCommand(routeMatch.getDeeplink().getUrl()).launch(context1));
        }));

        return router;
    }
}
