package ch.srg.dataProvider.integrationlayer.retromodel;

import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A playable media of a composition: a whole broadcast, a clip or a live stream, with its streams
 * and, for a broadcast, its segments.
 */
public class Chapter {
    public static final String TYPE_LIVESTREAM = "LIVESTREAM";
    public static final String MEDIA_TYPE_AUDIO = "AUDIO";
    public static final String PRESENTATION_360 = "VIDEO_360";

    private String urn;
    /** "VIDEO" or "AUDIO". */
    private String mediaType;
    /** "EPISODE", "CLIP" or "LIVESTREAM". */
    private String type;
    public String title;
    public String lead;
    public String description;
    public String imageUrl;
    /** Duration in ms. */
    public long duration;
    /** Width and height, as "16:9". */
    private String aspectRatio;
    /** "DEFAULT" or "VIDEO_360". */
    private String presentation;
    private String blockReason;
    private Date validFrom;
    private Boolean playableAbroad;
    private List<Resource> resourceList;
    private List<Segment> segmentList;
    private Map<String, String> analyticsData;

    public String getUrn() {
        return urn;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isLive() {
        return TYPE_LIVESTREAM.equals(type);
    }

    public boolean isAudio() {
        return MEDIA_TYPE_AUDIO.equals(mediaType);
    }

    public boolean is360() {
        return PRESENTATION_360.equals(presentation);
    }

    /**
     * The video's aspect ratio, or null when the media data gives none or an unreadable one.
     */
    @Nullable
    public Rational getAspectRatio() {
        if (aspectRatio == null) {
            return null;
        }
        try {
            return Rational.parseRational(aspectRatio);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A {@link ch.srg.dataProvider.integrationlayer.model.BlockingReason} name, or null when
     * playable.
     */
    @Nullable
    public String getBlockReason() {
        return blockReason;
    }

    @Nullable
    public Date getValidFrom() {
        return validFrom;
    }

    @Nullable
    public Boolean getPlayableAbroad() {
        return playableAbroad;
    }

    @NonNull
    public List<Resource> getResourceList() {
        return resourceList != null ? resourceList : Collections.<Resource>emptyList();
    }

    /**
     * The segments, or null for a chapter without any.
     */
    @Nullable
    public List<Segment> getSegmentList() {
        return segmentList;
    }

    @Nullable
    public Segment findSegment(@Nullable String urn) {
        if (urn != null && segmentList != null) {
            for (Segment segment : segmentList) {
                if (urn.equals(segment.getUrn())) {
                    return segment;
                }
            }
        }
        return null;
    }

    public Map<String, String> getAnalyticsData() {
        return analyticsData;
    }
}
