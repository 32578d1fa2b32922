package ch.srg.analytics.utils;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.NonNull;

/**
 * Reads the media volume of the device.
 */
public class VolumeManager {

    private final AudioManager audioManager;

    public VolumeManager(@NonNull Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The media volume in percent of its maximum; 0 when it can't be read.
     */
    public int getVolume() {
        if (audioManager == null) {
            return 0;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) {
            return 0;
        }
        return Math.round(100f * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max);
    }
}
