/*
 * Callbacks from PlayerSegmentAdapter when the highlighted segment changes (null for none) or a
 * row is clicked.
 */
package ch.srg.srgmediaplayer.fragment.adapters;

import android.view.View;

import androidx.annotation.Nullable;

import ch.srg.mediaplayer.segment.model.Segment;

public interface SegmentListener {
    void onSegmentHighlighted(@Nullable Segment segment);

    void onSegmentClick(View view, Segment segment);
}
