package ch.srf.android.component.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Video or still image capture.
 * Video is not currently implemented
 */
public class MediaCapture {

    /**
     * This must match the authority of the FileProvider declared for the app. Otherwise
     * getUriForFile throws IllegalArgumentException.
     */
    public static String AUTHORITY = Srf.Configuration.getApplicationId() + ".provider";
    private Activity activity;
    private MediaType mediaType;
    // Temp file the captured image is written to
    private File file;

    /**
     * Constructor
     *
     * @param activity  the activity
     */
    public MediaCapture(@NonNull Activity activity, @NonNull MediaType mediaType) throws IOException {
        this.activity = activity;
        this.mediaType = mediaType;
        // Only IMAGE gets a temp file. For VIDEO the file stays null, so getFileProviderUri
        // returns null and no image fallback applies.
        this.file = MediaType.IMAGE.equals(mediaType) ? createTempImageFile() : null;
    }

    /**
     * Prepare the input intent with uri in extra to store the media permanent
     *
     * @param intent    the intent to extend
     * @return  the intent with moved extra
     */
    public Intent attach(@NonNull Intent intent) {
        // The camera app writes the full image to this uri. Without it, only a small bitmap comes
        // back in the "data" extra.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileProviderUri());

        return intent;
    }

    /**
     * Transform the activity/intent result of camera capture to media capture result
     *
     * @param result    the activity result for camera capture
     * @return the media result from camera capture result
     */
    @SuppressWarnings("deprecation")
    @NonNull
    public Result getResult(Intent result) {
        //Set return values
        Uri uri = null;
        Uri fileUri = getFileProviderUri();
        Bitmap bitmap = null;

        // Cast thumb
        if (result != null && result.getExtras() != null) {
            // This is a small thumbnail. It may be missing when the image went to EXTRA_OUTPUT.
            bitmap = (Bitmap) result.getExtras().get("data");
        }

        // createTempFile leaves an empty file, so a length of 0 means the camera wrote nothing,
        // e.g. the capture was cancelled.
        if (file != null && file.exists() && file.length() > 0) {
            // Prepare image insert in media store
            try {
                // insertImage returns null when the insert fails, and the file provider uri is
                // then used instead.
                String insertStr = MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), null, null);
                uri = insertStr != null ? Uri.parse(insertStr) : fileUri;
            } catch (FileNotFoundException ex) {
                // Very low chance this will happen but log exception if it occurs
                LogHelper.log(this, LogHelper.ERROR, "file not found", ex);
            } catch (OutOfMemoryError outOfMemoryError) {
                //Run the garbage collector
                LogHelper.log(this, LogHelper.WARN, "out of memory - retry after gc");
                // There is one retry after a gc. A second OutOfMemoryError falls back to the file
                // provider uri.
                System.gc();

                try {
                    String insertStr = MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), null, null);
                    uri = insertStr != null ? Uri.parse(insertStr) : fileUri;
                } catch (FileNotFoundException ex) {
                    // Very low chance this will happen but log exception if it occurs
                    LogHelper.log(this, LogHelper.ERROR, "file not found", ex);
                } catch (OutOfMemoryError anotherOutOfMemoryError) {
                    // Fall back to the file provider uri
                    LogHelper.log(this, LogHelper.ERROR, "out of memory", anotherOutOfMemoryError);
                    uri = fileUri;
                }
            }
        }

        // Swap to data uri if prev failed
        if (uri == null && result != null) {
            // Fallback order: media store entry, then file provider uri, then the intent's data
            // uri, then the thumbnail written to disk.
            uri = result.getData();
        }

        // Fall back to storing the thumb bitmap
        if (uri == null && bitmap != null) {
            Bitmap thumb = bitmap;
            uri = Functions.uncheckedException(() -> Uri.fromFile(storeToFile(thumb)), "error occured while store temp file");
        }

        // Prepare the result
        return new Result(uri, bitmap, mediaType);
    }

    public Uri getFileProviderUri() {
        return file != null ? FileProvider.getUriForFile(activity, AUTHORITY, file) : null;
    }

    private File storeToFile(Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        }
    }

    private File createTempImageFile() throws IOException {
        // createTempFile appends random digits after the prefix, so two captures within the same
        // second still get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        // External pictures storage is used only from API 21 when it is mounted, otherwise
        // internal files. The FileProvider paths must cover both directories.
        File parent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : activity.getFilesDir();
        return File.createTempFile(imageFileName, ".jpg", parent);
    }

    /**
     * Possible media types for result creation.
     */
    public enum MediaType {
        VIDEO,
        IMAGE
    }

    /**
     * Video or image capture result.
     */
    @SuppressWarnings("unused")
    public static class Result {

        private Uri uri;
        private Bitmap bitmap;
        private MediaType mediaType;

        /**
         * Constructor
         *
         * @param uri  the uri of generated image
         * @param bitmap    the preview bitmap
         */
        public Result(Uri uri, Bitmap bitmap, MediaType mediaType) {
            this.uri = uri;
            this.bitmap = bitmap;
            this.mediaType = mediaType;
        }

        /**
         * Return the uri with image.
         *
         * @return  the uri
         */
        public Uri getUri() {
            return uri;
        }
    }
}
