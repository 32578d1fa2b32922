/*
 * Supplies the Google Cast framework with its configuration. That covers the receiver application
 * id from resources, and a media notification with play/pause and stop-casting buttons that opens
 * CastRouterActivity when tapped. It also covers an image picker for artwork and the rules for
 * launching and ending sessions. The framework calls getCastOptions itself, and it consults
 * CastImagePicker whenever it needs an image from media metadata.
 */
package ch.srf.android.media.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import ch.srf.android.media.activity.CastRouterActivity;
import ch.srg.srgmediaplayer.fragment.R;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> actions = new ArrayList<>();
        actions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
        actions.add(MediaIntentReceiver.ACTION_STOP_CASTING);
        // The int array lists indices into actions to show in the compact notification, so both
        // buttons appear there; the skip step is 30 * 1000 = 30000 ms.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(actions, new int[]{0, 1})
                .setSkipStepMs(30 * 1000L)
                .setTargetActivityClassName(CastRouterActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setImagePicker(new CastImagePicker())
                .build();
        // With relaunchIfRunning false, an already running receiver app is joined rather than
        // restarted; ending the session also stops the receiver app.
        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.CHROMECAST_APP))
                .setCastMediaOptions(mediaOptions)
                .setLaunchOptions(new LaunchOptions.Builder().setRelaunchIfRunning(false).build())
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }

    class CastImagePicker extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints imageHints) {
            // Returns null when the metadata carries no images, so no artwork is picked.
            if (mediaMetadata.getImages() == null || mediaMetadata.getImages().isEmpty()) {
                return null;
            }
            // Takes the last image regardless of the hints; with three images this returns index
            // 2.
            return mediaMetadata.getImages().get(mediaMetadata.getImages().size() - 1);
        }
    }

}
