/*
 * Sends in-app deep links to native screens instead of the web view. Only URIs whose isSrf() is
 * true are parsed into a deeplink schema object: an Article opens ShowArticle, a LandingPage opens
 * ShowLandingPage, and both slide in from the right. Any other URI, any other schema type, or a
 * parse failure falls through to the base ActionAdapter.
 */
package ch.srf.android.newsapp.activity.webview;

import android.content.Context;

import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.newsapp.activity.command.ShowArticle;
import ch.srf.android.newsapp.activity.command.ShowLandingPage;

public class DefaultActionAdapter extends ActionAdapter {

    @Override
    public boolean onInterceptUri(TypedUri uri, Context context, Referrer referrer) throws InterruptedException {
        if (uri.isSrf()) {
            try {
                Deeplink deeplink = ch.srf.android.deeplink.util.Deeplink.toSchemaObject(uri);

                if (deeplink instanceof Article) {
                    // Returns the launch result, so a failed launch also counts as not
                    // intercepted.
                    return new ShowArticle((Article) deeplink)
                            .rightToLeft().reverseLeftToRight()
                            .launch(context);
                } else if (deeplink instanceof LandingPage) {
                    return new ShowLandingPage((LandingPage) deeplink)
                            .rightToLeft().reverseLeftToRight()
                            .launch(context);
                }
            } catch (SchemaParserException e) {
                // A malformed deeplink is only logged, and then the base handler gets the URI.
                LogHelper.log(this, LogHelper.WARN, e.getMessage());
            }
        }

        return super.onInterceptUri(uri, context, referrer);
    }

}
