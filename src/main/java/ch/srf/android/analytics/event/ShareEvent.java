package ch.srf.android.analytics.event;

import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.analytics.AnalyticsEvent;

/**
 * Hidden event of a share: the event name the sharing screen chose, the channel the user picked.
 */
public class ShareEvent extends AnalyticsEvent<String> {

    private final String eventName;

    public ShareEvent(String channel, String eventName) {
        super(eventName, channel);
        this.eventName = eventName;
        setIsHidden(true);
    }

    public String getChannel() {
        return getModel();
    }

    @Override
    protected void onPrepare(AnalyticsContext context) {
        setLabel(LABEL_EVENT_TYPE, "click");
        setLabel(LABEL_EVENT_GROUP, "Share");
        setLabel(LABEL_EVENT_NAME, eventName);
        setLabel(LABEL_EVENT_VALUE, getChannel());
    }
}
