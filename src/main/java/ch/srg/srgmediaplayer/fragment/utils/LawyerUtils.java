/*
 * Turns the blocking-reason string of the media data into a localized message. The string is
 * parsed by BlockingReason.fromValue, and each parsed reason is mapped to a string resource. Start
 * and end date reasons use the playback-begins-soon and content-expired texts.
 */
package ch.srg.srgmediaplayer.fragment.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.model.BlockingReason;
import ch.srg.srgmediaplayer.fragment.R;

/**
 * The messages shown to the user for the reasons a media is blocked.
 */
public final class LawyerUtils {

    private LawyerUtils() {
    }

    /**
     * The message for a blocking reason of the media data, or null when there is none.
     */
    @Nullable
    public static String getBlockingReason(@Nullable String blockingReason, @NonNull Context context) {
        BlockingReason reason = BlockingReason.fromValue(blockingReason);
        // When fromValue yields no reason, there is no message at all, unlike the fallback below.
        if (reason == null) {
            return null;
        }
        switch (reason) {
            case GEOBLOCK:
                return context.getString(R.string.letterbox_blocking_reason_geoblock);
            case LEGAL:
                return context.getString(R.string.letterbox_blocking_reason_legal);
            case COMMERCIAL:
                return context.getString(R.string.letterbox_blocking_reason_commercial);
            case AGERATING18:
                return context.getString(R.string.letterbox_blocking_reason_agerating18);
            case AGERATING12:
                return context.getString(R.string.letterbox_blocking_reason_agerating12);
            case STARTDATE:
                return context.getString(R.string.PLAYBACK_BEGIN_SOON);
            case ENDDATE:
                return context.getString(R.string.CONTENT_EXPIRED);
            // Any other BlockingReason constant gets the generic unknown text, so a recognized but
            // unmapped reason still shows a message.
            default:
                return context.getString(R.string.letterbox_blocking_reason_unknown);
        }
    }
}
