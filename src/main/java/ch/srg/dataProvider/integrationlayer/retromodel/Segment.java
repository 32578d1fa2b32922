package ch.srg.dataProvider.integrationlayer.retromodel;

/**
 * A part of a chapter's stream, between mark-in and mark-out (ms from the chapter's start).
 */
public class Segment {
    private String urn;
    private String title;
    private String description;
    private String imageUrl;
    private long duration;
    private long markIn;
    private long markOut;
    private String blockReason;
    /** Hidden segments are played but not listed. */
    private boolean hidden;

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

    public long getMarkIn() {
        return markIn;
    }

    public long getMarkOut() {
        return markOut;
    }

    /**
     * A {@link ch.srg.dataProvider.integrationlayer.model.BlockingReason} name, or null when
     * playable.
     */
    public String getBlockReason() {
        return blockReason;
    }

    public boolean isHidden() {
        return hidden;
    }
}
