package ch.srg.srgmediaplayer.fragment.utils;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Builds image service URLs for other shapes of an image.
 */
public final class ImageScaleHelper {

    private ImageScaleHelper() {
    }

    /**
     * The image URL asking the image service for a square crop of the given side in pixels; any
     * size it already asked for is replaced.
     */
    @Nullable
    public static String createSquareUrlImage(@Nullable String url, int size) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!LetterBoxUrlDecorator.PARAMETER_WIDTH.equals(name) && !LetterBoxUrlDecorator.PARAMETER_HEIGHT.equals(name)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.appendQueryParameter(LetterBoxUrlDecorator.PARAMETER_WIDTH, String.valueOf(size))
                .appendQueryParameter(LetterBoxUrlDecorator.PARAMETER_HEIGHT, String.valueOf(size))
                .build()
                .toString();
    }
}
