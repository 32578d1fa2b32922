/*
 * Page view of the news ticker, with a null model and only the shared ticker labels.
 */
package ch.srf.android.newsapp.analytics;

public class NewsTickerViewEvent extends AbstractNewsTickerEvent {

    public NewsTickerViewEvent() {
        super(null);
        setIsPageView(true);
    }

}
