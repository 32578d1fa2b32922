/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer.segment), which
 * no registry serves: a segment (a part of a stream, or a whole media listed beside it). Written from
 * its callers in this project.
 */
package ch.srg.mediaplayer.segment.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A part of the played stream between two marks, or, with equal marks, a media listed beside the
 * stream without a place in it. A segment with a blocking reason must not be played.
 */
public class Segment {

    @NonNull
    private final String identifier;
    @Nullable
    private final String title;
    @Nullable
    private final String description;
    @Nullable
    private final String imageUrl;
    @Nullable
    private final String blockingReason;
    @NonNull
    private final Mark markIn;
    @NonNull
    private final Mark markOut;
    private final long duration;
    private final boolean displayable;
    private final boolean live;
    private final boolean is360;

    public Segment(@NonNull String identifier, @Nullable String title, @Nullable String description, @Nullable String imageUrl,
                   @Nullable String blockingReason, @NonNull Mark markIn, @NonNull Mark markOut, long duration,
                   boolean displayable, boolean live, boolean is360) {
        this.identifier = identifier;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.blockingReason = blockingReason;
        this.markIn = markIn;
        this.markOut = markOut;
        this.duration = duration;
        this.displayable = displayable;
        this.live = live;
        this.is360 = is360;
    }

    @NonNull
    public String getIdentifier() {
        return identifier;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    @Nullable
    public String getBlockingReason() {
        return blockingReason;
    }

    @NonNull
    public Mark getMarkIn() {
        return markIn;
    }

    @NonNull
    public Mark getMarkOut() {
        return markOut;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isLive() {
        return live;
    }

    public boolean is360() {
        return is360;
    }

    public boolean isBlocked() {
        return blockingReason != null;
    }

    /**
     * True when the segment has a place in the stream (its mark-out lies after its mark-in).
     */
    public boolean isPositioned() {
        return markOut.getPosition() > markIn.getPosition();
    }

    /**
     * True when the position lies in [mark-in, mark-out).
     */
    public boolean contains(long position) {
        return isPositioned() && position >= markIn.getPosition() && position < markOut.getPosition();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Segment)) return false;
        Segment segment = (Segment) o;
        return identifier.equals(segment.identifier)
                && markIn.equals(segment.markIn)
                && markOut.equals(segment.markOut)
                && TextUtils.equals(blockingReason, segment.blockingReason)
                && TextUtils.equals(title, segment.title)
                && displayable == segment.displayable;
    }

    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + markIn.hashCode();
        result = 31 * result + markOut.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Segment{" + identifier + ", " + title + ", " + markIn + "-" + markOut
                + (blockingReason != null ? ", blocked: " + blockingReason : "") + '}';
    }
}
