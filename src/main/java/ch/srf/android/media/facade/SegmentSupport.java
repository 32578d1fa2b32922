package ch.srf.android.media.facade;

import ch.srf.android.media.entity.MediaInfo;

/**
 * Implemented by a player facade that knows the segment currently highlighted in its media.
 */
public interface SegmentSupport {

	/**
	 * Returns the information of the current segment, or null when no segment is highlighted.
	 */
	MediaInfo getSegmentInfo();

}
