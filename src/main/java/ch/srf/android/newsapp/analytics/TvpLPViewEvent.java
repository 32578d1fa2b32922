/*
 * Page view of the TV program landing page, with the base JSON labels and a fixed content type
 * label. Its JSON model also supplies the url that the content factory reads.
 */
package ch.srf.android.newsapp.analytics;

import com.google.gson.JsonObject;

public class TvpLPViewEvent extends AbstractTvpEvent {

    public static String CONTENT_TYPE = "TvpLandingpageView";

    public TvpLPViewEvent(JsonObject model) {
        super(model);
        setIsPageView(true);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        super.onPrepare(analyticsContext);
        setLabel("contentType", "Landingpage");
    }
}
