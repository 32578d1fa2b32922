/*
 * Hidden impression event for a shown tooltip, labelled with the tooltip text.
 */
package ch.srf.android.newsapp.analytics;

import ch.srf.android.analytics.AnalyticsEvent;

public class TooltipEvent extends AnalyticsEvent<String> {

    public TooltipEvent(String tooltipText) {
        super("impression", tooltipText);
        setIsHidden(true);
        setIsPageView(false);
        setMaxLevel(0);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        setLabel("eventGroup", "tooltip");
        setLabel("eventName", getTitle());
        // The lazy pattern removes each tag on its own, and then semicolons are dropped, so
        // "<b>Hi;</b> you" becomes "Hi you".
        setLabel("eventValue", getModel().replaceAll("<.*?>", "").replaceAll(";", ""));
    }
}
