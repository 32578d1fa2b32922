/*
 * Content description for TV program channels. Every instance shares one content type, and each
 * adds an event type that tells which of the factory's three TV cases produced it.
 */
package ch.srf.android.newsapp.analytics.content;

import ch.srf.android.analytics.content.ContentDescriptionImpl;

public class TvpContentDescription extends ContentDescriptionImpl {

    public static String CONTENT_TYPE = "TvpChannelShortcut";
    public static String EVENT_TYPE_TVP = "Tvp";
    public static String EVENT_TYPE_DETAIL = "TvpDetail";
    public static String EVENT_TYPE_STREAMING = "TvStreaming";

    private String eventType;

    public TvpContentDescription(String channelId, String channelName, String eventType) {
        // The channel id fills the first slot and the channel name the third, with the fixed
        // content type between them.
        super(channelId, CONTENT_TYPE, channelName);
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
