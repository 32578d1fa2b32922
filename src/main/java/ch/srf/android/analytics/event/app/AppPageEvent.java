package ch.srf.android.analytics.event.app;

import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.analytics.AnalyticsEvent;

/**
 * Event of a native app page (menu, settings, bookmarks...): the page title takes the navigation
 * level of the page, after the levels above it.
 */
public abstract class AppPageEvent<T extends AppPageEvent.Dto> extends AnalyticsEvent<T> {

    public AppPageEvent(T dto) {
        super(dto.getTitle(), dto);
    }

    /**
     * Levels below the page's level are kept from the context; the title becomes the page's own
     * level. For example, level 1 with context levels ["news", "sport"] and title "Menu" gives
     * ["news", "Menu"].
     */
    @Override
    protected void onPrepare(AnalyticsContext context) {
        String[] levels = getLevels() != null ? getLevels() : new String[0];
        int level = Math.max(0, getModel().getLevel());
        String[] pageLevels = new String[level + 1];
        for (int i = 0; i < level; i++) {
            pageLevels[i] = i < levels.length ? levels[i] : "-";
        }
        pageLevels[level] = getTitle();
        setLevels(pageLevels);
        setLabel(LABEL_CATEGORY_1, pageLevels[0]);
    }

    public static class Dto {

        private final String title;
        private final int level;

        public Dto(String title, int level) {
            this.title = title;
            this.level = level;
        }

        public String getTitle() {
            return title;
        }

        public int getLevel() {
            return level;
        }
    }
}
