package ch.srf.android.analytics.content;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.analytics.event.cms.ArticleEvent;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.deeplink.schema.CmsContent;
import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;

/**
 * Describes analytics events for trackers that need to know what a screen shows (Firebase screen
 * views, shortcut measurements). Apps subclass it for their own events.
 */
public class ContentDescriptionFactory {

    public static final String CONTENT_TYPE_ARTICLE = "Article";
    public static final String CONTENT_TYPE_LANDINGPAGE = "Landingpage";

    /**
     * A shown CMS page (article or landing page) is described by its CMS id and type, taken from
     * the page URL. Every other event gets the generic description.
     */
    @NonNull
    public ContentDescription createContentDescription(AnalyticsEvent<?> event) {
        if (event instanceof ArticleEvent && !event.isHidden()) {
            ContentDescription description = toCmsContentDescription((ArticleEvent) event);
            if (description != null) {
                return description;
            }
        }
        return toContentDescription(event);
    }

    /**
     * The generic description: content id and content type from the event's labels (as far as
     * its target maps them), else the event type, and the event title.
     */
    @NonNull
    protected ContentDescription toContentDescription(AnalyticsEvent<?> event) {
        String contentType = event.getLabel(AnalyticsEvent.LABEL_CONTENT_TYPE);
        return new ContentDescriptionImpl(
                event.getLabel(AnalyticsEvent.LABEL_CONTENT_ID),
                contentType != null ? contentType : event.getType(),
                event.getTitle());
    }

    /**
     * Null when the page URL is no CMS deeplink (after the router's rewrites).
     */
    @Nullable
    private ContentDescription toCmsContentDescription(ArticleEvent event) {
        String url = event.getModel() != null ? event.getModel().getUrl() : null;
        if (url == null) {
            return null;
        }
        try {
            Deeplink deeplink = ch.srf.android.deeplink.util.Deeplink.toSchemaObject(Uri.parse(url));
            if (deeplink instanceof CmsContent) {
                String contentType = deeplink instanceof LandingPage ? CONTENT_TYPE_LANDINGPAGE : CONTENT_TYPE_ARTICLE;
                return new ContentDescriptionImpl(((CmsContent) deeplink).getId(), contentType, event.getTitle());
            }
        } catch (SchemaParserException e) {
            LogHelper.log(this, LogHelper.DEBUG, e.getMessage());
        }
        return null;
    }
}
