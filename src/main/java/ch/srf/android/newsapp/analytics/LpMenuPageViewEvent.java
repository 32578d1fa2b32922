/*
 * Page view event for the landing page menu that keeps the library's page labels and adds a
 * readable title label. Its Dto only passes the category and content id through.
 */
package ch.srf.android.newsapp.analytics;

import ch.srf.android.analytics.event.app.AppPageEvent;
import ch.srf.android.analytics.event.app.AppPageViewEvent;

public class LpMenuPageViewEvent extends AppPageViewEvent {

    public LpMenuPageViewEvent(LpMenuPageViewEvent.Dto model) {
        super(model);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        super.onPrepare(analyticsContext);

        // Set after the super call, so the parent's page labels are already in place when the
        // title label is added.
        setLabel("titlePretty", getTitle());
    }

    public static class Dto extends AppPageEvent.Dto {

        public Dto(String category1, int contentId) {
            super(category1, contentId);
        }

    }
}
