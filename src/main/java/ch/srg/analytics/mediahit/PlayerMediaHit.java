/*
 * Turns letterbox player events into at most one media hit per uid. When a media becomes ready to
 * play with a composition, the chapter for that uid is passed to the optional delegate, and the
 * uid is recorded. Further ready events for the same uid are then ignored until a stop event for
 * that uid clears it.
 */
package ch.srg.analytics.mediahit;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

import java.util.HashSet;

public class PlayerMediaHit implements SRGLetterboxController.Listener {

    /**
     * Holds the uids already reported; an entry is removed only on MEDIA_STOPPED.
     */
    private final HashSet<String> mediaPlaying = new HashSet<>();
    @Nullable
    private Delegate delegate;

    public void setDelegate(@Nullable Delegate delegate) {
        this.delegate = delegate;
    }

    public void enableStreamtracking(@NonNull SRGLetterboxController controller) {
        controller.registerListener(this);

    }

    @Override
    public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String uid, @Nullable MediaComposition mediaComposition) {
        switch (event.type) {
            case MEDIA_READY_TO_PLAY: {
                // A ready event without a composition is neither reported nor recorded, so a later
                // ready event can still fire.
                if (mediaComposition != null) {
                    sendMediaHit(mediaComposition, uid);
                }
                break;
            }
            case MEDIA_STOPPED: {
                resetMediaHit(uid);
                break;
            }
            default:
        }
    }

    private void sendMediaHit(@NonNull MediaComposition mediaComposition, String uid) {
        // A null uid is never reported or recorded.
        if (uid != null && !mediaPlaying.contains(uid)) {
            Log.d("PlayerMediaHit", "Firing MediaPlayerHit event: " + uid);
            Chapter chapter = mediaComposition.findChapter(uid);
            // Reads the field once, so the null check and the call use the same delegate.
            Delegate currentDelegate = delegate;
            if (currentDelegate != null) {
                if (chapter != null) {
                    currentDelegate.sendMediaPlayerHit(chapter);
                } else {
                    Log.e("PlayerMediaHit", "No chapter for " + uid);
                }
            }
            // The uid is marked even when there is no delegate or no chapter, so no retry happens
            // before a stop.
            mediaPlaying.add(uid);
        }
    }

    private void resetMediaHit(String uid) {
        Log.d("PlayerMediaHit", "resetMediaHit future MediaPlayerHit event: " + uid);
        mediaPlaying.remove(uid);
    }

    public interface Delegate {
        void sendMediaPlayerHit(@NonNull Chapter chapter);
    }
}
