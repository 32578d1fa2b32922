package ch.srf.android.analytics.event.cms;

/**
 * Hidden event a CMS page reports (a click within the page, for instance), with its labels.
 */
public class ArticleHiddenEvent extends ArticleEvent {

    public ArticleHiddenEvent(Dto dto) {
        super(dto);
        setIsHidden(true);
    }
}
