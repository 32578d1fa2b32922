/*
 * Hidden click event sent when the user adds or removes a bookmark. Its model records which of the
 * two happened, and that choice becomes the event value label.
 */
package ch.srf.android.newsapp.analytics;

import ch.srf.android.analytics.AnalyticsEvent;

public class BookmarkClickHiddenEvent extends AnalyticsEvent<BookmarkClickHiddenEvent.Dto> {
    public BookmarkClickHiddenEvent(BookmarkClickHiddenEvent.Dto dto) {
        super(null, dto);
        setIsHidden(true);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        setLabel("eventType", "click");
        setLabel("eventGroup", "Bookmark Icon");
        setLabel("eventName", "Bookmarking");
        setLabel("eventValue", getModel().bookmarkAdded ? "Added" : "Deleted");
    }

    /**
     * Carries only the flag; the outer event reads the private field directly, which Java allows
     * for a nested class.
     */
    public static class Dto {
        private final boolean bookmarkAdded;

        public Dto(boolean bookmarkAdded) {
            this.bookmarkAdded = bookmarkAdded;
        }
    }
}
