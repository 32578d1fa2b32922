package ch.srg.srgmediaplayer.fragment.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Adds to an image URL the width the image service should scale the image to.
 */
public class LetterBoxUrlDecorator {

    static final String PARAMETER_WIDTH = "width";
    static final String PARAMETER_HEIGHT = "height";

    private final int defaultWidth;

    public LetterBoxUrlDecorator(@NonNull Context context) {
        defaultWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The URL asking for an image of the given width in pixels; 0 or less asks for the screen
     * width. Null stays null.
     */
    @Nullable
    public String getUrl(@Nullable String url, int width) {
        if (url == null) {
            return null;
        }
        int scaledWidth = width > 0 ? width : defaultWidth;
        return Uri.parse(url).buildUpon()
                .appendQueryParameter(PARAMETER_WIDTH, String.valueOf(scaledWidth))
                .build()
                .toString();
    }
}
