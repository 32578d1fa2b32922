package ch.srf.android.analytics.event.cms;

/**
 * Page view of a CMS page shown in a web view, with the labels the page reports.
 */
public class ArticleViewEvent extends ArticleEvent {

    public ArticleViewEvent(Dto dto) {
        super(dto);
        setIsPageView(true);
    }
}
