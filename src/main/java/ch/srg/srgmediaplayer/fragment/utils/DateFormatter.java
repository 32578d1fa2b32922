package ch.srg.srgmediaplayer.fragment.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.srg.srgmediaplayer.fragment.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Formats times and durations in one of four styles, given as the constructor's int.
 */
public class DateFormatter {

    /** A duration in ms as a clock: "4:05" or "1:04:05". */
    public static final int DURATION = 6;
    /** A date in ms since the epoch as the time of day: "14:30". */
    public static final int TIME = 8;
    /** A date in ms since the epoch as an ISO 8601 date and time with zone offset. */
    public static final int DATE_TIME_ISO = 12;
    /** A duration in ms in words, for accessibility: "1 Stunde, 4 Minuten, 5 Sekunden". */
    public static final int DURATION_SPOKEN = 14;

    @NonNull
    private final Resources resources;
    private final int style;

    public DateFormatter(@NonNull Context context, int style) {
        this.resources = context.getResources();
        this.style = style;
    }

    @NonNull
    public String format(long value) {
        switch (style) {
            case DURATION:
                return formatDuration(value);
            case TIME:
                return new SimpleDateFormat("HH:mm", Locale.GERMAN).format(new Date(value));
            case DATE_TIME_ISO:
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(value));
            case DURATION_SPOKEN:
                return formatSpokenDuration(value);
            default:
                throw new IllegalArgumentException("unknown date style " + style);
        }
    }

    private static String formatDuration(long durationMs) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0, durationMs));
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.GERMAN, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.GERMAN, "%d:%02d", minutes, seconds);
    }

    private String formatSpokenDuration(long durationMs) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0, durationMs));
        int days = (int) (seconds / 86400);
        int hours = (int) ((seconds / 3600) % 24);
        int minutes = (int) ((seconds / 60) % 60);
        int secs = (int) (seconds % 60);
        List<String> parts = new ArrayList<>();
        if (days > 0) {
            parts.add(resources.getQuantityString(R.plurals.letterbox_duration_days, days, days));
        }
        if (hours > 0) {
            parts.add(resources.getQuantityString(R.plurals.letterbox_duration_hours, hours, hours));
        }
        if (minutes > 0) {
            parts.add(resources.getQuantityString(R.plurals.letterbox_duration_minutes, minutes, minutes));
        }
        if (secs > 0 || parts.isEmpty()) {
            parts.add(resources.getQuantityString(R.plurals.letterbox_duration_seconds, secs, secs));
        }
        return TextUtils.join(", ", parts);
    }
}
