/*
 * Hidden TV program reminder event that adds the event title as the event name label after the
 * base JSON labels.
 */
package ch.srf.android.newsapp.analytics;

import com.google.gson.JsonObject;

public class TvpReminderEvent extends AbstractTvpEvent {

    public TvpReminderEvent(JsonObject model) {
        super(model);
        setIsHidden(true);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        super.onPrepare(analyticsContext);
        setLabel("eventName", getTitle());
    }

}
