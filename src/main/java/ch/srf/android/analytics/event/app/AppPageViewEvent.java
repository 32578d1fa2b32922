package ch.srf.android.analytics.event.app;

/**
 * Page view of a native app page.
 */
public class AppPageViewEvent<T extends AppPageEvent.Dto> extends AppPageEvent<T> {

    public AppPageViewEvent(T dto) {
        super(dto);
        setIsPageView(true);
    }
}
