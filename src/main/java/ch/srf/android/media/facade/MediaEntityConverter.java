/*
 * Builds MediaInfo entities from either a MediaComposition, using its current chapter, or from a
 * Segment. Each result is tagged with its source object under TAG_ORIGINAL_MODEL. Both paths parse
 * a URN to fill the urn, media id and type fields, and they normalise negative durations to -1.
 */
package ch.srf.android.media.facade;

import androidx.annotation.NonNull;

import ch.srf.android.media.entity.MediaInfo;
import ch.srf.android.media.entity.SrfTvChannel;
import ch.srf.android.media.util.Urn;
import ch.srg.dataProvider.integrationlayer.retromodel.Channel;
import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.segment.model.Segment;

public class MediaEntityConverter {

    protected MediaInfo toMediaInfo(@NonNull MediaComposition mediaComposition) {
        MediaInfo mediaInfo;
        Channel channel = mediaComposition.getChannel();
        // If no chapter matches, only the tag and channel are set: title, URN and length stay
        // null, and isLive and isSegment keep their false defaults.
        Chapter chapter = mediaComposition.findChapter(mediaComposition.getChapterUrn());
        mediaInfo = new MediaInfo();
        mediaInfo.setTag(MediaInfo.TAG_ORIGINAL_MODEL, mediaComposition);
        if (chapter != null) {
            Urn urn = Urn.parse(mediaComposition.getChapterUrn());
            mediaInfo.setTitle(chapter.getTitle());
            mediaInfo.setDescription(chapter.getDescription());
            mediaInfo.setImageUrl(chapter.getImageUrl());
            // Any negative duration becomes -1 so length has a single "unknown" value; for example
            // -5 gives -1.0f, while 90000 gives 90000.0f.
            long length = chapter.getDuration() >= 0 ? chapter.getDuration() : -1L;
			mediaInfo.setLength((float) length);
            mediaInfo.setUrn(urn.toString());
            mediaInfo.setMediaIdentifier(urn.getMediaId());
            mediaInfo.setMediaType(urn.getMediaType());
            mediaInfo.setLive(chapter.isLive());
			mediaInfo.setSegment(false);
        }
        if (channel != null) {
            // Matched by channel title against the display names, so an unrecognised title stores
            // UNKNOWN.
            mediaInfo.setChannel(SrfTvChannel.fromPrettyName(channel.getTitle()));
        }
        return mediaInfo;
    }

    /**
     * A segment result is always marked segment and not live, and its channel is left unset.
     */
    protected MediaInfo toMediaInfo(@NonNull Segment segment) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.setTag(MediaInfo.TAG_ORIGINAL_MODEL, segment);
        Urn urn = Urn.parse(segment.getIdentifier());
        mediaInfo.setTitle(segment.getTitle());
        mediaInfo.setDescription(segment.getDescription());
        mediaInfo.setImageUrl(segment.getImageUrl());
        long length = segment.getDuration() >= 0 ? segment.getDuration() : -1L;
        mediaInfo.setLength((float) length);
        mediaInfo.setUrn(urn.toString());
        mediaInfo.setMediaIdentifier(urn.getMediaId());
        mediaInfo.setMediaType(urn.getMediaType());
        mediaInfo.setLive(false);
        mediaInfo.setSegment(true);
        return mediaInfo;
    }

}
