/*
 * Page-view analytics event for a media detail screen. It adds a content id and an audio or video
 * content type label, and views opened from a push get a "push" level.
 */
package ch.srf.android.media.analytics;

import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.media.entity.MediaInfo;

public class MediaViewEvent extends AnalyticsEvent<MediaInfo> {
	private static final String CONTENT_TYPE_AUDIO = "Audiodetail";
	private static final String CONTENT_TYPE_VIDEO = "Videodetail";

	public MediaViewEvent(MediaInfo mediaInfo) {
		super(mediaInfo.getTitle(), mediaInfo);
		setIsPageView(true);
	}

	@Override
	protected void onPrepare(AnalyticsContext context) {
		setLabel("contentId", getModel().getMediaIdentifier());
		// String.valueOf turns a null type into "null", so the switch does not throw; other types
		// get no contentType label.
		switch (String.valueOf(getModel().getMediaType())) {
			case "audio":
				setLabel("contentType", CONTENT_TYPE_AUDIO);
				break;
			case "video":
				setLabel("contentType", CONTENT_TYPE_VIDEO);
				break;
		}
		if (isPush()) {
			String[] levels = getLevels();
			if (levels != null && levels.length > 0) {
				// Keeps the first level and replaces the rest, e.g. levels {"tv","news"} become
				// "tv","push".
				setLevels(levels[0], "push");
			} else {
				setLevels("push");
			}
		}
	}
}
