/*
 * Static checks that tell whether a URL or TypedUri matches the Article, LandingPage or Webview
 * deeplink schema. Each check goes through one helper, which asks the deeplink library to parse
 * the URI.
 */
package ch.srf.android.newsapp.util;

import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.deeplink.schema.Webview;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;

public class DeeplinkUtil {

    public static boolean isArticle(String url) {
        if (url == null) return false;
        return isArticle(TypedUri.newInstance(url));
    }

    public static boolean isArticle(TypedUri uri) {
        if (uri == null) return false;
        return isOfDeeplinkSchemaType(uri, Article.class);
    }

    /**
     * There is no separate null check here because isOfDeeplinkSchemaType returns false for null
     * itself.
     */
    public static boolean isLandingPage(TypedUri uri) {
        return isOfDeeplinkSchemaType(uri, LandingPage.class);
    }

    public static boolean isWebview(TypedUri uri) {
        return isOfDeeplinkSchemaType(uri, Webview.class);
    }

    private static boolean isOfDeeplinkSchemaType(TypedUri uri, Class<? extends Deeplink> schemaType) {
        // Null or blank URIs return false without parsing.
        if (uri == null || uri.isBlank()) return false;

        try {
            return ch.srf.android.deeplink.util.Deeplink.isOfType(uri.toUri(), schemaType);
        } catch (SchemaParserException e) {
            LogHelper.log(DeeplinkUtil.class, LogHelper.WARN, e.getMessage());
            return false;
        }
    }

}
