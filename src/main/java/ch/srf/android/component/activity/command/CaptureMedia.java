/*
 * Builds a camera intent for a photo or a video and pairs it with the MediaCapture that canLaunch
 * created. buildIntentAndMediaCapture calls canLaunch first, and buildIntent relies on the capture
 * it stored. If the capture cannot be created, the whole pair is null. The public no-arg
 * constructor leaves type null, and a null type takes the image branch in buildIntent.
 */
package ch.srf.android.component.activity.command;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;

import androidx.annotation.Nullable;

import ch.srf.android.component.util.MediaCapture;
import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ContextUtil;

public class CaptureMedia extends ActivityCommand {

    /**
     * Set by canLaunch; buildIntent dereferences it for images, so canLaunch must have succeeded
     * first.
     */
    private MediaCapture capture;

    private MediaCapture.MediaType type;

    public CaptureMedia() {}

    /*package*/ CaptureMedia(MediaCapture.MediaType type) {
        this.type = type;
    }

    @Nullable
    Pair<Intent, MediaCapture> buildIntentAndMediaCapture(Context context) {
        Pair<Intent, MediaCapture> value = null;

        if (canLaunch(context)) {
            value = new Pair<>(buildIntent(context), capture);
        }

        return value;
    }

    @Override
    protected boolean canLaunch(Context context) {
        try {
            // Any exception, including one from requireActivity or the MediaCapture constructor,
            // is logged and reported as false, and the field keeps whatever value it had before.
            capture = new MediaCapture(ContextUtil.requireActivity(context), type);
            return true;
        } catch (Exception e) {
            LogHelper.log(this, LogHelper.ERROR, "create media capture", e);
            return false;
        }
    }

    @Override
    protected Intent buildIntent(Context context) {
        Intent intent;

        if (MediaCapture.MediaType.VIDEO.equals(type)) {
            // video capture is returned without the media capture attached
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        } else {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // On API 21 and lower, the file provider URI goes in as ClipData with read and write
            // grant flags, so the camera app may access it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                intent.setClipData(ClipData.newRawUri("", capture.getFileProviderUri()));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // For images the capture finishes the intent itself through attach, which returns the
        // intent to launch.
        return capture.attach(intent);
    }
}
