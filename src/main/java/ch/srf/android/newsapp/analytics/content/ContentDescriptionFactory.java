/*
 * Maps analytics events to content descriptions, extending the library factory with app-specific
 * cases. TV program landing and detail page views, and media views of a known TV channel, become
 * TvpContentDescription objects carrying a channel id, a pretty name and one of three event types.
 * The other app events listed here, including media views without a known channel, go through the
 * inherited toContentDescription, and any other event falls back to the library's own
 * createContentDescription.
 */
package ch.srf.android.newsapp.analytics.content;

import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.analytics.content.ContentDescription;
import ch.srf.android.analytics.content.ContentDescriptionImpl;
import ch.srf.android.core.util.JsonAccessor;
import ch.srf.android.media.analytics.MediaViewEvent;
import ch.srf.android.media.entity.MediaInfo;
import ch.srf.android.media.entity.SrfTvChannel;
import ch.srf.android.newsapp.analytics.BookmarkClickHiddenEvent;
import ch.srf.android.newsapp.analytics.BookmarkPageViewEvent;
import ch.srf.android.newsapp.analytics.LpMenuPageViewEvent;
import ch.srf.android.newsapp.analytics.NewsTickerExpandEvent;
import ch.srf.android.newsapp.analytics.NewsTickerViewEvent;
import ch.srf.android.newsapp.analytics.SettingValueChanged;
import ch.srf.android.newsapp.analytics.TooltipEvent;
import ch.srf.android.newsapp.analytics.TvpDetailViewEvent;
import ch.srf.android.newsapp.analytics.TvpLPViewEvent;
import ch.srf.android.newsapp.analytics.TvpReminderEvent;
import ch.srf.android.newsapp.entity.TvShow;
import ch.srf.android.newsapp.util.TvpUtil;

public class ContentDescriptionFactory extends ch.srf.android.analytics.content.ContentDescriptionFactory {

    @Override
    public ContentDescription createContentDescription(AnalyticsEvent<?> pageView) {

        // The checks run in order and return on the first match, so an event is handled by the
        // first branch whose type it is.
        if (pageView instanceof TvpLPViewEvent) {
            return toTvpContentDescription((TvpLPViewEvent) pageView);
        }

        if (pageView instanceof TvpDetailViewEvent) {
            return toTvpContentDescription((TvpDetailViewEvent) pageView);
        }

        if (pageView instanceof MediaViewEvent) {
            MediaViewEvent event = (MediaViewEvent) pageView;
            MediaInfo media = event.getModel();

            // Check if the mediainfo corresponds to a TVP channel stream
            if (media.getChannel() != null && media.getChannel() != SrfTvChannel.UNKNOWN) {
                return toTvpContentDescription((MediaViewEvent) pageView);
            }

            // Media with no channel, or with the UNKNOWN channel, is converted like the other
            // listed app events.
            return toContentDescription(pageView);
        }

        // All the remaining listed app events use the inherited generic conversion rather than the
        // parent's createContentDescription.
        if (pageView instanceof BookmarkClickHiddenEvent) {
            return toContentDescription(pageView);
        }

        if (pageView instanceof BookmarkPageViewEvent) {
            return toContentDescription(pageView);
        }

        if (pageView instanceof LpMenuPageViewEvent) {
            return toContentDescription(pageView);
        }

        if (pageView instanceof NewsTickerExpandEvent) {
            return toContentDescription(pageView);
        }

        if (pageView instanceof NewsTickerViewEvent) {
            return toContentDescription(pageView);
        }

        if (pageView instanceof SettingValueChanged) {
            return toContentDescription(pageView);
        }

        if (pageView instanceof TooltipEvent) {
            return toContentDescription(pageView);
        }

        if (pageView instanceof TvpReminderEvent) {
            return toContentDescription(pageView);
        }

        // Events not listed above, library events included, get the parent factory's handling.
        return super.createContentDescription(pageView);
    }

    /**
     * Derives the channel from the "url" field of the JSON model. When no channel id can be
     * extracted, the result has all three values null instead of a TVP description.
     */
    ContentDescription toTvpContentDescription(TvpLPViewEvent event) {
        JsonAccessor acc = new JsonAccessor(event.getModel());

        String url = acc.getAsString("url");
        String channelId = TvpUtil.extractChannelId(url);

        if (channelId == null) {
            return new ContentDescriptionImpl(null, null, null);
        }

        // Resolves a display name for the channel id, using the application instance and this
        // factory.
        String channelName = TvpUtil.mapChannelIdToPrettyName(channelId, Srf.Configuration.getApplication(), this);

        return new TvpContentDescription(channelId, channelName, TvpContentDescription.EVENT_TYPE_TVP);
    }

    /**
     * Takes the channel id and name directly from the show stored on the event, tagged as a detail
     * view.
     */
    ContentDescription toTvpContentDescription(TvpDetailViewEvent event) {
        TvShow tvShow = event.getTvShow();
        return new TvpContentDescription(tvShow.getChannelId(), tvShow.getChannelName(), TvpContentDescription.EVENT_TYPE_DETAIL);
    }

    /**
     * createContentDescription calls this only after checking that the channel is non-null and not
     * UNKNOWN, so the id and pretty name come from a real channel.
     */
    ContentDescription toTvpContentDescription(MediaViewEvent event) {
        SrfTvChannel channel = event.getModel().getChannel();
        return new TvpContentDescription(channel.getId(), channel.getPrettyName(), TvpContentDescription.EVENT_TYPE_STREAMING);
    }
}
