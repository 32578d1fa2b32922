/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: the reasons the media data gives for blocking a media. Written from its callers
 * in this project.
 */
package ch.srg.dataProvider.integrationlayer.model;

import androidx.annotation.Nullable;

/**
 * Why a media may not be played; the media data carries the constant's name ("GEOBLOCK"...), and no
 * reason when the media is playable.
 */
public enum BlockingReason {
    /** Not available from the user's country. */
    GEOBLOCK,
    /** Withdrawn for legal reasons. */
    LEGAL,
    /** Commercial content, not playable here. */
    COMMERCIAL,
    /** Only shown at night (protection of minors, 18 years). */
    AGERATING18,
    /** Only shown in the evening (protection of minors, 12 years). */
    AGERATING12,
    /** Not yet available: its availability starts later. */
    STARTDATE,
    /** No longer available: its availability ended. */
    ENDDATE,
    /** Blocked for another reason. */
    UNKNOWN;

    /**
     * The reason of a value from the media data: UNKNOWN for a value that names none, null for null.
     */
    @Nullable
    public static BlockingReason fromValue(@Nullable String value) {
        if (value == null) {
            return null;
        }
        for (BlockingReason reason : values()) {
            if (reason.name().equalsIgnoreCase(value)) {
                return reason;
            }
        }
        return UNKNOWN;
    }

    public static boolean isNotBlocked(@Nullable String value) {
        return value == null;
    }

    public static boolean isStartDate(@Nullable String value) {
        return fromValue(value) == STARTDATE;
    }

    public static boolean isEndDate(@Nullable String value) {
        return fromValue(value) == ENDDATE;
    }
}
