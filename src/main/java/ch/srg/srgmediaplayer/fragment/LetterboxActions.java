package ch.srg.srgmediaplayer.fragment;

import androidx.annotation.NonNull;

import ch.srg.dataProvider.integrationlayer.retromodel.Resource;

/**
 * What the user may do with a controller's media now, and the transport actions of the media
 * session and the notification.
 */
public class LetterboxActions {

    /** Skip forward, in ms. */
    static final long FORWARD_MS = 30_000;
    /** Skip backward, in ms. */
    static final long BACKWARD_MS = 10_000;
    /** Distance from the live edge under which a live stream counts as live, in ms. */
    static final long LIVE_TOLERANCE_MS = 30_000;

    @NonNull
    private final SRGLetterboxController controller;

    public LetterboxActions(@NonNull SRGLetterboxController controller) {
        this.controller = controller;
    }

    /**
     * Seeking needs a connected stream with a known duration: a recording, or a live stream that
     * can be played back in time.
     */
    public boolean canSeek() {
        if (controller.getMediaPlayerController() == null || controller.getMediaDuration() <= 0) {
            return false;
        }
        return !controller.isLive() || isDvr();
    }

    public boolean canForward() {
        return canSeek() && (!controller.isLive() || !isAtLiveEdge());
    }

    public boolean canRewind() {
        return canSeek();
    }

    /**
     * A live stream without time shift cannot pause; it stops.
     */
    public boolean canPause() {
        return controller.getPlayWhenReady() && (!controller.isLive() || isDvr());
    }

    public boolean canPlay() {
        return controller.getUrn() != null && !controller.isReleased() && !controller.getPlayWhenReady();
    }

    public boolean canStop() {
        return controller.getUrn() != null && !controller.isReleased();
    }

    public boolean canSkipNext() {
        return controller.getNextMedia() != null;
    }

    public boolean canSkipPrevious() {
        return controller.getPreviousMedia() != null;
    }

    public boolean canGoBackToLive() {
        return controller.isLive() && isDvr() && !isAtLiveEdge();
    }

    public void skipNext() {
        String next = controller.getNextMedia();
        if (next != null) {
            controller.play(next, null, controller.getPlaybackSettings());
        }
    }

    public void skipPrevious() {
        String previous = controller.getPreviousMedia();
        if (previous != null) {
            controller.play(previous, null, controller.getPlaybackSettings());
        }
    }

    public void goForward() {
        Long position = controller.getMediaPosition();
        if (canForward() && position != null) {
            controller.seekTo(Math.min(controller.getMediaDuration(), position + FORWARD_MS));
        }
    }

    public void goBackward() {
        Long position = controller.getMediaPosition();
        if (canRewind() && position != null) {
            controller.seekTo(Math.max(0, position - BACKWARD_MS));
        }
    }

    private boolean isDvr() {
        Resource resource = controller.getCurrentlyPlayingResource();
        return resource != null && resource.dvr;
    }

    private boolean isAtLiveEdge() {
        Long position = controller.getMediaPosition();
        return position == null || controller.getMediaDuration() - position < LIVE_TOLERANCE_MS;
    }
}
