/*
 * Analytics event for a CMS article, titled from its DTO, whose labels come from the article's
 * tracking JSON. During preparation the event's target picks which JSON section feeds the raw
 * labels, and push events get the home and push levels. The DTO URL also lets callers test the
 * article's deeplink content type.
 */
package ch.srf.android.analytics.event.cms;

import android.net.Uri;

import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.deeplink.schema.CmsContent;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.util.Deeplink;

import com.google.gson.JsonObject;

public abstract class ArticleEvent extends AnalyticsEvent<ArticleEvent.Dto> {

    public ArticleEvent(Dto dto) {
        super(dto.title, dto);
    }

    @Override
    protected void onPrepare(AnalyticsContext context) {
        Dto dto = getModel();
        if (dto.json != null) {

            // Only the "tagCommander" and "comscore" targets take labels from the JSON, from its
            // "webtrekk" and "tracking" sections respectively; any other target gets none here.
            switch (getTarget()) {
                case "tagCommander":
                    setRawLabelsFromJson(dto.json, "webtrekk", false);
                    break;
                case "comscore":
                    setRawLabelsFromJson(dto.json, "tracking", false);
                    break;
            }
        }

        if (isPush()) {
            setLevels("home", "push");
        }
    }

    /**
     * Parses the DTO URL as a Uri and asks Deeplink whether it matches the given content class; a
     * schema parse failure is logged as a warning and reported as false.
     */
    public <T extends  CmsContent> boolean isOfCmsContent(Class<T> cmsContentClass) {
        try {
            Uri uri = Uri.parse(getModel().getUrl());
            return Deeplink.isOfType(uri, cmsContentClass);
        } catch (SchemaParserException e) {
            LogHelper.log(this, LogHelper.WARN, e.getMessage());
        }
        return false;
    }

    public static class Dto {
        String title;
        String url;
        JsonObject json;

        public Dto(String title, String url, JsonObject json) {
            this.title = title;
            this.json = json;
            this.url = url;
        }

        public JsonObject getJson() {
            return json;
        }

        public String getUrl() {
            return url;
        }
    }
}
