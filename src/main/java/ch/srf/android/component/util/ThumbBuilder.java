package ch.srf.android.component.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Functions;

import java.io.InputStream;
import java.util.Objects;

/**
 * The thumb getting from uri or from bitmap
 */
public class ThumbBuilder {

    private Uri uri;
    private Bitmap bitmap;
    private String type;
    private String mode;
    private Context context;
    /**
     * This is the default target size, used as the width by default and as the height in
     * "fixedHeight".
     */
    private  int size = 96;

    /**
     * Sets the bitmap as source of the thumb
     *
     * @param bitmap the bitmap source
     * @return the optioned builder
     */
    public ThumbBuilder from(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    /**
     * Sets the media uri as source of the thumb
     *
     * @param uri the media uri source
     * @return the optioned builder
     */
    public ThumbBuilder from(@NonNull Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Sets the context
     *
     * @param context the context required by the content resolver
     * @return the optioned builder
     */
    public ThumbBuilder in(@NonNull Context context) {
        this.context = context;
        return this;
    }

    /**
     * Sets the size
     *
     * @return the optioned builder
     */
    public ThumbBuilder size(int size) {
        this.size = size;
        return this;
    }

    /**
     * Sets the type for getting from media store
     *
     * @return the optioned builder
     */
    public ThumbBuilder srcType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Sets the scale mode
     *
     * @return the optioned builder
     */
    public ThumbBuilder scaleMode(String mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Build the thumb image.
     * At first for uri via thumb nails
     * If no thumb nails could be found - rebuild it manually from the source.
     * Then size the required thumb.
     *
     * @return the thumb
     */
    public Bitmap build() {
        Bitmap src = bitmap;

        // A bitmap set via from() takes precedence. The media store thumbnail is tried first, and
        // a full decode is used only when it yields nothing.
        if (src == null && uri != null) {
            src = getThumbFromMediaStore();
            if (src == null) {
                src = getImageFromMediaStore();
            }
        }

        // Only bitmaps loaded here are recycled. A bitmap handed in by the caller is never
        // recycled.
        return src != null ? getScaled(src, bitmap == null) : null;
    }

    /**
     * Rescale the src image to the size specified
     *
     * @param src   the src image
     * @return the resized bitmap
     */
    @Nullable
    private Bitmap getScaled(@NonNull Bitmap src, boolean recycle) {
        //Reduce new image
        int resultWidth;
        double scaleFactor = 1;
        // This is the height/width ratio, so height = width * factor keeps the aspect. A 400x300
        // source in "fixedHeight" with size 96 gives width round(400 / 300 * 96) = 128 and height
        // round(128 * 0.75) = 96.
        double factor = ((double) src.getHeight() / src.getWidth()) * scaleFactor;
        // A mode must be set, since switching on a null String throws NullPointerException.
        // Unknown modes fix the width to size.
        switch (mode) {
            case "fixedHeight":
                resultWidth = (int) Math.round(((double) src.getWidth() / src.getHeight() * size));
                break;
            case "relImage":
                resultWidth = src.getWidth();
                break;
            case "relScreen":
                resultWidth = AppUtil.getScreenWidth();
                break;
            default:
                resultWidth = size;
                break;
        }

        // extractThumbnail scales and center-crops to exactly this size. With the aspect kept, it
        // crops at most a rounding pixel.
        Bitmap result = ThumbnailUtils.extractThumbnail(
            src,
            (int) Math.round((scaleFactor * resultWidth)),
            (int) Math.round((resultWidth * factor))
        );

        if (recycle) {
            src.recycle();
        }

        return result;
    }

    /**
     * Build the source bitmap manually
     *
     * @return the image
     */
    @Nullable
    private Bitmap getImageFromMediaStore() {
        return Functions.checkedException(
            () -> {
                Bitmap src;

                // Switch for file type
                switch (type) {
                    case "image":
                        // decodeStream returns null for data it cannot decode.
                        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                            src = BitmapFactory.decodeStream(in);
                        }
                        break;
                    case "video":
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(context, uri);
                        src = mediaMetadataRetriever.getFrameAtTime();
                        // This frees the retriever's native resources once the frame is taken.
                        mediaMetadataRetriever.release();
                        break;
                    default:
                        // The type must be "image" or "video". Any other value throws here, and a
                        // null type throws NullPointerException.
                        throw new RuntimeException("invalid type: " + type);
                }

                return src;
            });
    }

    /**
     * Build the source bitmap via thumbnails. This exists only for the media store entries stored.
     * External uri - in the download folder, etc. could not provide a thumb nail.
     *
     * @return the image
     */
    @Nullable
    private Bitmap getThumbFromMediaStore() {
        Bitmap src;

        // Switch for file type
        switch (type) {
            case "image":
                src = MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(), getMediaId(uri), MediaStore.Images.Thumbnails.MINI_KIND, null);
                break;
            case "video":
                src = MediaStore.Video.Thumbnails.getThumbnail(
                    context.getContentResolver(), getMediaId(uri), MediaStore.Images.Thumbnails.MINI_KIND, null);
                break;
            default:
                throw new RuntimeException("invalid type: " + type);
        }

        return src;
    }

    /**
     *
     * @param uri   the uri with media id
     * @return  the id or -1 if none could be found
     */
    private long getMediaId(Uri uri) {
        if (uri != null) {
            // This takes the part after the last ':', so a document id like "image:42" and a plain
            // "42" both give 42. A uri without a path throws NullPointerException.
            String[] parts = Objects.requireNonNull(uri.getLastPathSegment()).split(":");
            try {
                return Long.parseLong(parts[parts.length - 1]);
            } catch (NumberFormatException ex) {
                LogHelper.log(this, LogHelper.WARN, "no valid media id in uri - uri: {0}", uri);
                // -1 matches no media store entry, so no thumbnail is found and build() falls back
                // to decoding the source.
                return -1;
            }
        }
        return -1;
    }
}
