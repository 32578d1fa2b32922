/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer.segment), which
 * no registry serves: the segments of a stream. Written from its callers in this project.
 */
package ch.srg.mediaplayer.segment.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The segments of the played media, in the order the media data lists them.
 */
public class SegmentList extends ArrayList<Segment> {

    public SegmentList() {
    }

    public SegmentList(Collection<? extends Segment> segments) {
        super(segments);
    }

    @Nullable
    public Segment findSegmentById(@Nullable String identifier) {
        for (Segment segment : this) {
            if (TextUtils.equals(segment.getIdentifier(), identifier)) {
                return segment;
            }
        }
        return null;
    }

    /**
     * The first positioned segment holding the position, or null.
     */
    @Nullable
    public Segment findSegmentAtPosition(long position) {
        for (Segment segment : this) {
            if (segment.contains(position)) {
                return segment;
            }
        }
        return null;
    }
}
