/*
 * Hidden click event for expanding or collapsing the news ticker. It adds click labels on top of
 * the shared ticker labels, and its event value comes from the state given at construction.
 */
package ch.srf.android.newsapp.analytics;

public class NewsTickerExpandEvent extends AbstractNewsTickerEvent<String> {
    private final boolean isExpanded;

    public NewsTickerExpandEvent(String tagId, boolean isExpanded) {
        super(tagId);
        this.isExpanded = isExpanded;
        setIsHidden(true);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        // The shared ticker labels are set first, and the click labels below are added after them.
        super.onPrepare(analyticsContext);

        setLabel("eventType", "click");
        setLabel("eventGroup", "Newsticker Content");
        setLabel("eventName", "News Ticker");
        setLabel("eventValue", isExpanded ? "expanded" : "collapsed");
    }
}
