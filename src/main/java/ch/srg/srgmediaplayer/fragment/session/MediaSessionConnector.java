/*
 * Bridges an Android media session and a letterbox controller in both directions. Transport
 * controls and media buttons arrive on a callback bound to the looper captured at construction,
 * and are forwarded either to the controller or to a LetterboxActions built from it. Controller
 * listener events flow back the other way and rebuild the session's playback state and metadata.
 * Nothing reaches the controller until setLetterboxController attaches one. Album art is loaded
 * asynchronously with Glide and cached as the last URL and bitmap pair, and a load that finishes
 * after newer metadata was built is not published.
 */
package ch.srg.srgmediaplayer.fragment.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import ch.srg.dataProvider.integrationlayer.retromodel.Channel;
import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.srgmediaplayer.fragment.LetterboxActions;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.IlServiceMetaDataProvider;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.util.Util;

/**
 * Connects a {@link MediaSessionCompat} to a {@link SRGLetterboxController}.
 * <p>
 * The connected {@link SRGLetterboxController} will be updated from the {@link MediaSessionCompat}
 * and playback actions will be published to the {@link MediaSessionCompat}.
 */

public class MediaSessionConnector {

    static {
        // Runs once, when the class is loaded, and records this module name in ExoPlayer's library
        // info.
        ExoPlayerLibraryInfo.registerModule("goog.exo.mediasession");
    }

    @NonNull
    private final MediaSessionCompat mediaSession;
    /**
     * The current thread's looper, or the main looper if the current thread has none. Session
     * callbacks are delivered on this looper.
     */
    private final Looper looper;
    /**
     * One object serves both as the session callback and as the controller listener, so the same
     * instance is registered and unregistered.
     */
    private final ComponentListener componentListener;

    @Nullable
    private LetterboxActions actions;

    @Nullable
    private SRGLetterboxController letterboxController;

    @NonNull
    private Context context;

    @NonNull
    private Pair<String, Bitmap> lastImage = new Pair<>(null, null);

    /**
     * Duration last written into the metadata. Player events compare against it so that metadata
     * is republished only when the controller's duration changes.
     */
    private long currentMediaSessionDuration;

    @Nullable
    private MediaMetadataCompat.Builder currentMetadataBuilder;

    // API

    /**
     * Creates an instance.
     *
     * @param mediaSession the {@link MediaSessionCompat} to connect to.
     */
    public MediaSessionConnector(@NonNull MediaSessionCompat mediaSession,
                                 @NonNull Context context) {
        this.mediaSession = mediaSession;
        this.looper = Util.getCurrentOrMainLooper();
        componentListener = new ComponentListener();
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The Handler makes every session callback run on the captured looper rather than on the
        // caller's thread.
        mediaSession.setCallback(componentListener, new Handler(looper));
        this.context = context;
    }

    /**
     * Sets the {@link SRGLetterboxController} to connect to.
     *
     * @param letterbox the {@link SRGLetterboxController} to connect to, or {@code null} to disconnect.
     */
    public void setLetterboxController(@Nullable SRGLetterboxController letterbox) {
        // Detaching the old controller first stops it from driving this session after the switch.
        if (letterboxController != null) {
            letterboxController.unregisterListener(componentListener);
        }
        letterboxController = letterbox;
        if (letterboxController != null) {
            actions = createLetterboxActions(letterboxController);
            letterboxController.registerListener(componentListener);
        } else {
            actions = null;
        }
        // Publishes immediately, so detaching leaves the session in STATE_NONE with no actions.
        invalidateMediaSessionPlaybackState();
    }

    // Internal helper

    protected LetterboxActions createLetterboxActions(@NonNull SRGLetterboxController controller) {
        return new LetterboxActions(controller);
    }

    /**
     * Updates the current {@link PlaybackStateCompat} of the session.
     */
    protected void invalidateMediaSessionPlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        if (letterboxController == null) {
            builder.setActions(0)
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 0.0f, 0);
            mediaSession.setPlaybackState(builder.build());
            return;
        }
        Throwable error = letterboxController.getFatalError();
        boolean hasError = error != null;
        // A fatal error overrides whatever state the player reports.
        int playbackState = hasError ? PlaybackStateCompat.STATE_ERROR : getPlaybackState();

        if (hasError) {
            Pair<? extends CharSequence, ?> errorData = letterboxController.getLocalizedErrorException();
            // Only the first element of the localized error pair is used, as the message, under
            // the generic aborted error code.
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED, errorData.first);
        }

        Long position = letterboxController.getMediaPosition();
        // A missing position is published as zero.
        long elapsedPosition = position != null ? position : 0L;

        // Speed is 1 only while playing, so clients advance the position from the update time only
        // during playback.
        float playbackSpeed = letterboxController.isPlaying() ? 1 : 0;

        builder
                .setActions(buildPlaybackActions())
                .setBufferedPosition(letterboxController.getMediaDuration() * letterboxController.getBufferPercentage() / 100)
                .setState(playbackState, elapsedPosition, playbackSpeed, SystemClock.elapsedRealtime());
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Builds a bitmask with one flag per capability that LetterboxActions reports. For example, if
     * only play and seek are allowed, the result is ACTION_PLAY | ACTION_SEEK_TO. Without a
     * controller the result is zero.
     */
    private long buildPlaybackActions() {
        long playbackActions = 0;
        if (actions == null || letterboxController == null) {
            return playbackActions;
        }
        if (actions.canSeek()) {
            playbackActions |= PlaybackStateCompat.ACTION_SEEK_TO;
        }
        if (actions.canForward()) {
            playbackActions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
        }
        if (actions.canRewind()) {
            playbackActions |= PlaybackStateCompat.ACTION_REWIND;
        }
        if (actions.canPause()) {
            playbackActions |= PlaybackStateCompat.ACTION_PAUSE;
        }
        if (actions.canPlay()) {
            playbackActions |= PlaybackStateCompat.ACTION_PLAY;
        }
        if (actions.canStop()) {
            playbackActions |= PlaybackStateCompat.ACTION_STOP;
        }
        if (actions.canSkipNext()) {
            playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        if (actions.canSkipPrevious()) {
            playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        return playbackActions;
    }

    /**
     * Loading takes priority and maps to buffering. Preparing and buffering players also map to
     * buffering. A ready player maps to playing when its media player controller plays when ready,
     * and to paused when it does not or is null. Every other player state maps to stopped.
     */
    protected int getPlaybackState() {
        if (letterboxController == null) {
            return PlaybackStateCompat.STATE_NONE;
        }
        if (letterboxController.isLoading()) {
            return PlaybackStateCompat.STATE_BUFFERING;
        } else {

            switch (letterboxController.getPlayerState()) {
                case PREPARING:
                case BUFFERING:
                    return PlaybackStateCompat.STATE_BUFFERING;
                case READY:
                    boolean playWhenReady = letterboxController.getMediaPlayerController() != null && letterboxController.getMediaPlayerController().getPlayWhenReady();
                    return playWhenReady
                            ? PlaybackStateCompat.STATE_PLAYING
                            : PlaybackStateCompat.STATE_PAUSED;
                default:
                    return PlaybackStateCompat.STATE_STOPPED;
            }
        }
    }

    protected void playFromMediaId(String mediaId) {
        if (letterboxController != null) {
            letterboxController.play(mediaId, null);
        }
    }

    protected void seekTo(long position) {
        if (letterboxController != null) {
            letterboxController.seekTo(position);
        }
    }

    protected void pause() {
        if (letterboxController != null) {
            letterboxController.pause();
        }
    }

    protected void play() {
        // Play is ignored while the controller has no URN loaded, so a play command with nothing
        // to resume does nothing.
        if (letterboxController != null && letterboxController.getUrn() != null) {
            letterboxController.play();
        }
    }

    /**
     * Updates the current {@link MediaMetadataCompat} of the session.
     */
    protected void invalidateMetadata() {
        // Metadata comes from the chapter matching the controller's current URN. When there is no
        // controller, no composition or no matching chapter, a default Chapter with no channel is
        // published instead.
        MediaComposition mediaComposition = letterboxController != null ? letterboxController.getMediaComposition() : null;
        Chapter mediaMetadata = mediaComposition != null ? mediaComposition.findChapter(letterboxController.getUrn()) : null;
        if (mediaMetadata != null) {
            updateMetadata(mediaMetadata, letterboxController.getChannelInformation());
        } else {
            updateMetadata(new Chapter(), null);
        }
    }

    protected void updateMetadata(@NonNull Chapter chapter, @Nullable Channel channel) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        // Recorded before any image load starts, so the load callback's identity check compares
        // against the right builder.
        currentMetadataBuilder = builder;
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, chapter.title);
        // For a live chapter whose channel reports a current program, that program's title becomes
        // the display title, and no subtitle or description is set.
        if (chapter.isLive() && channel != null && channel.getNow() != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, channel.getNow().getTitle());
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, chapter.title);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, chapter.lead);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, chapter.description);
        }
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, chapter.getUrn());

        long duration = letterboxController != null ? letterboxController.getMediaDuration() : 0L;
        // The player's duration is preferred once it is positive. Before that the chapter's
        // duration is used. For example, a player reporting 0 falls back to the chapter, and a
        // later event reporting 1800000 differs from the stored value and triggers republishing.
        if (duration > 0) {
            currentMediaSessionDuration = duration;
        } else {
            currentMediaSessionDuration = chapter.duration;
        }
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentMediaSessionDuration);

        String imageUrl = chapter.imageUrl;

        // The same URL as the last load reuses the cached bitmap synchronously. A new URL that is
        // null adds no art at all.
        if (TextUtils.equals(lastImage.first, imageUrl)) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, lastImage.second);
        } else if (imageUrl != null) {
            SRGLetterboxDependencies dependencies = SRGLetterboxDependencies.getInstance();
            IlServiceMetaDataProvider ilServiceMetaDataProvider = dependencies.getServiceDataProvider();
            // The size-decorated URL is used both as the art URI and as the address Glide loads.
            String imageUrlWithSize = ilServiceMetaDataProvider.decorateUrlWithSize(imageUrl,
                    ilServiceMetaDataProvider.mediaSessionSize);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, ilServiceMetaDataProvider.decorateUrlWithSize(imageUrl,
                    ilServiceMetaDataProvider.mediaSessionSize));
            Glide.with(context)
                    .asBitmap()
                    .load(imageUrlWithSize)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The cache is updated even when the result is stale, so later
                            // metadata for the same URL reuses the bitmap without loading it
                            // again.
                            lastImage = new Pair<>(imageUrl, resource);
                            // A newer call to updateMetadata has replaced this builder, so
                            // publishing it would overwrite fresher metadata.
                            if (builder != currentMetadataBuilder) {
                                return;
                            }
                            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource).build();
                            mediaSession.setMetadata(builder.build());
                        }
                    });
        }

        // Publishes right away without art. When a new image finishes loading, the callback
        // publishes the metadata a second time.
        mediaSession.setMetadata(builder.build());
    }

    /**
     * Protected, so subclasses can add search handling. As it stands, search requests from the
     * session are ignored.
     */
    protected void playFromSearch(String query, Bundle extras) {
        // Not implemented
    }


    private class ComponentListener extends MediaSessionCompat.Callback implements SRGLetterboxController.Listener {

        @Override
        public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String reason, @Nullable MediaComposition mediaComposition) {
            // Every player event refreshes the playback state, while metadata is rebuilt only when
            // a positive duration differs from the one last published.
            invalidateMediaSessionPlaybackState();

            long duration = controller.getMediaDuration();
            if (duration > 0 && currentMediaSessionDuration != duration) {
                invalidateMetadata();
            }
        }

        @Override
        public void onLoadingStateChanged(@NonNull SRGLetterboxController controller) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onMediaCompositionLoaded(@NonNull SRGLetterboxController controller, @NonNull MediaComposition mediaComposition) {
            invalidateMetadata();
        }

        @Override
        public void onMediaLoadFailed(@NonNull SRGLetterboxController controller, SRGMediaPlayerException exception) {
            invalidateMediaSessionPlaybackState();
        }

        @Override
        public void onPlaybackStart(@NonNull SRGLetterboxController controller, String urn, Long overriddenStartPosition, SRGLetterboxController.PlaybackSettings playbackSettings, int streamType) {
            // Playback start refreshes both the state and the metadata, because the URN and thus
            // the chapter may have changed.
            invalidateMediaSessionPlaybackState();
            invalidateMetadata();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.v("MediaSessionCnctor", "Play " + mediaId);
            playFromMediaId(mediaId);
        }

        @Override
        public void onPlayFromSearch(String search, Bundle extras) {
            Log.v("MediaSessionCnctor", "PlayFromSearch " + search);
            playFromSearch(search, extras);
        }

        @Override
        public void onSeekTo(long pos) {
            seekTo(pos);
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onSkipToPrevious() {
            // Skip, fast forward and rewind go through LetterboxActions rather than the
            // controller, and are ignored while no controller is attached.
            if (actions != null) {
                actions.skipPrevious();
            }
        }

        @Override
        public void onSkipToNext() {
            if (actions != null) {
                actions.skipNext();
            }
        }

        @Override
        public void onFastForward() {
            if (actions != null) {
                actions.goForward();
            }
        }

        @Override
        public void onRewind() {
            if (actions != null) {
                actions.goBackward();
            }
        }
    }
}
