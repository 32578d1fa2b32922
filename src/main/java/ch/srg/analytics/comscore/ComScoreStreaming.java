/*
 * Listens at two levels. As a repository listener it moves measurement from the previous main
 * controller to the new one. As a controller listener it turns player events into calls on a
 * single StreamingAnalytics object. That object and the buffering flag make up the session state:
 * startSession replaces them, endSession ends and clears them, and each notify call is skipped
 * while no session exists.
 */
package ch.srg.analytics.comscore;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.utils.SRGLetterboxConfig;

import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.ContentType;
import com.comscore.streaming.StreamingAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Streaming measurement with comScore. It follows the main Letterbox controller: one playback
 * session per media that becomes ready to play, with play, pause, buffering and seek reported
 * from the player's events, until the media is stopped, completed or released.
 */
public class ComScoreStreaming implements SRGLetterboxControllerRepository.Listener, SRGLetterboxController.Listener {

    /**
     * Media up to this length count as short form.
     */
    private static final long SHORT_FORM_MAX_MS = 10 * 60 * 1000;

    /**
     * Only enables a debug log line at each session start.
     */
    private final boolean debugMode;

    /**
     * The one controller currently measured; enableAnalytics keeps at most one registered.
     */
    @Nullable
    private SRGLetterboxController controller;
    /**
     * Null between sessions; set from MEDIA_READY_TO_PLAY until the media completes, stops or is
     * released.
     */
    @Nullable
    private StreamingAnalytics streamingAnalytics;
    /**
     * True while a buffer start has been reported without its stop, which keeps start and stop
     * paired.
     */
    private boolean buffering;

    public ComScoreStreaming(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public void onLetterboxMainControllerChange(SRGLetterboxController lastMainController, SRGLetterboxController controller) {
        // Skipped when the same controller stays main, so its running session is not ended.
        if (lastMainController != null && lastMainController != controller) {
            enableAnalytics(false, lastMainController);
        }
        if (controller != null) {
            enableAnalytics(true, controller);
        }
    }

    /**
     * Measures the given controller (and only this one), or stops measuring it.
     */
    public void enableAnalytics(boolean enabled, @NonNull SRGLetterboxController controller) {
        if (enabled) {
            // Re-enabling the measured controller is a no-op, so its session survives and the
            // listener is not registered twice.
            if (this.controller == controller) {
                return;
            }
            // Switching controllers first ends the old controller's session through the disabling
            // branch.
            if (this.controller != null) {
                enableAnalytics(false, this.controller);
            }
            this.controller = controller;
            controller.registerListener(this);
        } else if (this.controller == controller) {
            controller.unregisterListener(this);
            // Ends the session while the controller is still known, so notifyEnd is sent before
            // measurement stops.
            endSession();
            this.controller = null;
        }
    }

    @Override
    public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String urn, @Nullable MediaComposition mediaComposition) {
        switch (event.type) {
            case MEDIA_READY_TO_PLAY:
                startSession(mediaPlayerController, urn, mediaComposition);
                break;
            case STATE_CHANGE:
            case PLAYING_STATE_CHANGE:
            case DID_SEEK:
                onStateChange(mediaPlayerController, event);
                break;
            case WILL_SEEK:
                if (streamingAnalytics != null) {
                    // Only the seek start is reported here; DID_SEEK then reports the resulting
                    // play or pause through onStateChange.
                    streamingAnalytics.notifySeekStart();
                }
                break;
            case MEDIA_COMPLETED:
            case MEDIA_STOPPED:
                // After this, events are ignored until the next MEDIA_READY_TO_PLAY opens a new
                // session.
                endSession();
                break;
            default:
        }
    }

    private void startSession(SRGMediaPlayerController mediaPlayerController, String urn, @Nullable MediaComposition mediaComposition) {
        // Sessions never overlap: a newly ready media always ends the previous one first.
        endSession();
        Map<String, String> labels = new HashMap<>();
        Chapter chapter = null;
        if (mediaComposition != null) {
            if (mediaComposition.getAnalyticsData() != null) {
                labels.putAll(mediaComposition.getAnalyticsData());
            }
            chapter = mediaComposition.findChapter(urn);
        }
        if (chapter != null && chapter.getAnalyticsData() != null) {
            // Chapter labels override composition labels with the same key: composition {a=1, b=2}
            // plus chapter {b=3} gives {a=1, b=3}.
            labels.putAll(chapter.getAnalyticsData());
        }
        boolean live = mediaPlayerController != null && mediaPlayerController.isLive();
        // Without a player controller, the media counts as on demand with an unknown length of -1.
        long duration = mediaPlayerController != null ? mediaPlayerController.getMediaDuration() : -1;

        // Live wins over length. Otherwise 900000 ms (15 min) is over 600000, so it is long form,
        // while exactly 600000 or an unknown -1 is short form.
        ContentMetadata.Builder metadata = new ContentMetadata.Builder()
                .customLabels(labels)
                .uniqueId(urn)
                .classifyAsAudioStream(urn != null && urn.contains(":audio:"))
                .mediaType(live ? ContentType.LIVE : duration > SHORT_FORM_MAX_MS ? ContentType.LONG_FORM_ON_DEMAND : ContentType.SHORT_FORM_ON_DEMAND);
        // An unknown or zero length is left out instead of being reported.
        if (duration > 0) {
            metadata.length(duration);
        }

        streamingAnalytics = new StreamingAnalytics();
        streamingAnalytics.setMediaPlayerName(SRGLetterboxConfig.getName());
        streamingAnalytics.setMediaPlayerVersion(SRGLetterboxConfig.getVersion());
        streamingAnalytics.createPlaybackSession();
        streamingAnalytics.setMetadata(metadata.build());
        // A new session starts with no open buffering.
        buffering = false;
        if (debugMode) {
            Log.d("SRGAnalytics", "comScore streaming session: " + urn + ", labels: " + labels);
        }
    }

    private void onStateChange(SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event) {
        // Checked before the null check, since endSession already ignores a missing session.
        if (event.state == SRGMediaPlayerController.State.RELEASED) {
            endSession();
            return;
        }
        if (streamingAnalytics == null) {
            return;
        }
        if (event.state == SRGMediaPlayerController.State.BUFFERING) {
            // Repeated BUFFERING events send only one buffer start.
            if (!buffering) {
                buffering = true;
                streamingAnalytics.notifyBufferStart();
            }
        } else if (event.state == SRGMediaPlayerController.State.READY) {
            // Returning to READY closes open buffering before play or pause is reported.
            if (buffering) {
                buffering = false;
                streamingAnalytics.notifyBufferStop();
            }
            if (event.mediaPlaying) {
                // Prefers the controller's current position and falls back to the event's.
                long position = mediaPlayerController != null ? mediaPlayerController.getMediaPosition() : event.mediaPosition;
                if (mediaPlayerController != null && mediaPlayerController.isLive()) {
                    long window = mediaPlayerController.getMediaDuration();
                    if (window > 0) {
                        streamingAnalytics.setDvrWindowLength(window);
                        // The offset counts back from the live edge: window 3600000, position
                        // 3000000 gives 600000; a position past the window clamps to 0.
                        streamingAnalytics.startFromDvrWindowOffset(Math.max(0, window - position));
                    }
                } else if (position >= 0) {
                    // A negative, unknown position skips the start position, but play is still
                    // reported.
                    streamingAnalytics.startFromPosition(position);
                }
                streamingAnalytics.notifyPlay();
            } else {
                // READY without playing counts as a pause; states other than BUFFERING, READY and
                // RELEASED report nothing.
                streamingAnalytics.notifyPause();
            }
        }
    }

    private void endSession() {
        if (streamingAnalytics != null) {
            streamingAnalytics.notifyEnd();
            // Cleared right after notifyEnd, so repeated endSession calls send nothing more.
            streamingAnalytics = null;
        }
        buffering = false;
    }
}
