/*
 * Base for the news ticker analytics events. It names every event "News Ticker" and, when
 * prepared, sets fixed category, content id and content type labels that subclasses build on.
 */
package ch.srf.android.newsapp.analytics;

import ch.srf.android.analytics.AnalyticsEvent;

public abstract class AbstractNewsTickerEvent<Model> extends AnalyticsEvent<Model> {

    private static final int SRG_A_ID = 579824;

    AbstractNewsTickerEvent(Model model) {
        super("News Ticker", model);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        setLabel("category1", "News");
        setLabel("contentId", String.valueOf(SRG_A_ID));
        setLabel("contentType", "Artikel Newsticker");
    }

}
