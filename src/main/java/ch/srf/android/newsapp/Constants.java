package ch.srf.android.newsapp;

/**
 * The app's constants; the library's (events, params) are inherited.
 */
public class Constants extends ch.srf.android.core.Constants {

    /**
     * The latest articles page, shown as its own tab or screen depending on the A/B setting.
     */
    public static final String LATEST_ARTICLES_URL = "https://www.broadcaster.example/news/neueste-artikel";
}
