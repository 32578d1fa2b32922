package ch.srg.srgmediaplayer.fragment;

import android.app.Application;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import ch.srg.dataProvider.integrationlayer.model.BlockingReason;
import ch.srg.dataProvider.integrationlayer.retromodel.Channel;
import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.dataProvider.integrationlayer.retromodel.Resource;
import ch.srg.mediaplayer.DrmConfig;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.mediaplayer.segment.model.Mark;
import ch.srg.mediaplayer.segment.model.MediaPlayerTimeLine;
import ch.srg.mediaplayer.segment.model.Segment;
import ch.srg.mediaplayer.segment.model.SegmentList;
import ch.srg.srgmediaplayer.fragment.session.MediaSessionConnector;
import ch.srg.srgmediaplayer.fragment.utils.LawyerUtils;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxMediaFetcher;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Plays media by URN: loads the media composition, creates a player engine for its stream and
 * relays the engine's events, with the URN and composition, to its listeners. A controller outlives
 * the views showing it; one engine at a time is connected to it, from the media load until the
 * media is stopped or replaced. Parcels as its key in the controller repository.
 */
public class SRGLetterboxController implements Parcelable {

    private static final String TAG = "LetterboxController";

    /**
     * Callbacks of a controller, on the main thread. Registering a listener replays the loaded
     * composition and the connected engine to it.
     */
    public interface Listener {
        /**
         * An engine event, with the URN being played and its composition.
         */
        default void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController,
                                        SRGMediaPlayerController.Event event, String urn, @Nullable MediaComposition mediaComposition) {
        }

        default void onMediaCompositionLoaded(@NonNull SRGLetterboxController controller, @NonNull MediaComposition mediaComposition) {
        }

        /**
         * The media could not be loaded or is blocked ({@link SRGLetterboxMediaFetcher.BlockedException}).
         */
        default void onMediaLoadFailed(@NonNull SRGLetterboxController controller, SRGMediaPlayerException exception) {
        }

        default void onMediaPlayerConnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
        }

        default void onMediaPlayerDisconnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
        }

        default void onLoadingStateChanged(@NonNull SRGLetterboxController controller) {
        }

        default void onLetterboxControllerReleased(@NonNull SRGLetterboxController controller) {
        }

        /**
         * A live media reached its end: the broadcast is over.
         */
        default void onLiveMediaCompleted(@NonNull SRGLetterboxController controller, String urn) {
        }

        /**
         * A media starts loading.
         *
         * @param streamType the audio stream it plays on ({@link AudioManager#STREAM_MUSIC}).
         */
        default void onPlaybackStart(@NonNull SRGLetterboxController controller, String urn, Long overriddenStartPosition,
                                     PlaybackSettings playbackSettings, int streamType) {
        }
    }

    /**
     * Settings of one playback: whether the media plays alone, and values keyed by resource ids
     * for the parts that read them (analytics, performance reports).
     */
    public static class PlaybackSettings {
        private boolean standAlone;
        private final SparseArray<Object> values = new SparseArray<>();

        public PlaybackSettings() {
        }

        /**
         * Plays the media alone, without the other medias of its composition around it.
         */
        public PlaybackSettings setStandAlone(boolean standAlone) {
            this.standAlone = standAlone;
            return this;
        }

        public boolean isStandAlone() {
            return standAlone;
        }

        public PlaybackSettings put(int key, @Nullable Object value) {
            values.put(key, value);
            return this;
        }

        @Nullable
        public Object get(int key) {
            return values.get(key);
        }
    }

    @Inject
    Application context;
    @Inject
    OfflineFirstDataProvider offlineFirstDataProvider;
    @Inject
    PerformanceReporter performanceReporter;

    private final Set<Listener> listeners = new LinkedHashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SRGMediaPlayerController.Listener engineListener = this::onEngineEvent;
    private final Runnable startRunnable = this::start;

    @Nullable
    private MediaSessionCompat mediaSession;
    /** True when the controller created the session, and so releases it. */
    private boolean ownsMediaSession;
    @Nullable
    private MediaSessionConnector mediaSessionConnector;
    @Nullable
    private SRGMediaPlayerController mediaPlayerController;

    @Nullable
    private String urn;
    @Nullable
    private Long startPosition;
    @NonNull
    private PlaybackSettings playbackSettings = new PlaybackSettings();
    @Nullable
    private MediaComposition mediaComposition;
    @Nullable
    private Resource currentlyPlayingResource;
    @Nullable
    private Throwable fatalError;
    private boolean playWhenReady;
    private boolean loading;
    private boolean startPending;
    private boolean muted;
    private boolean debugMode;
    private boolean released;
    private int requestGeneration;

    public SRGLetterboxController() {
        this(null);
    }

    /**
     * @param mediaSession the session to publish playback to; null lets the controller create its
     *                     own when it first plays.
     */
    public SRGLetterboxController(@Nullable MediaSessionCompat mediaSession) {
        SRGLetterboxDependencies.getInstance().getLetterboxComponent().inject(this);
        this.mediaSession = mediaSession;
    }

    // region playback

    public void play() {
        if (released || urn == null) {
            return;
        }
        if (mediaPlayerController == null || mediaPlayerController.isReleased() || fatalError != null) {
            load(urn, startPosition, playbackSettings, true);
        } else {
            playWhenReady = true;
            activateMediaSession();
            mediaPlayerController.play();
        }
    }

    public void play(String urn, @Nullable Long startPositionMs) {
        play(urn, startPositionMs, playbackSettings);
    }

    /**
     * Plays the URN from the position (null: its start, or the live edge). A URN of the stream
     * already playing (the same chapter or one of its segments) only seeks.
     */
    public void play(String urn, @Nullable Long startPositionMs, @Nullable PlaybackSettings playbackSettings) {
        if (released) {
            Log.w(TAG, "play on released controller " + urn);
            return;
        }
        if (!seekInCurrentStream(urn, startPositionMs, playbackSettings)) {
            load(urn, startPositionMs, playbackSettings, true);
            return;
        }
        play();
    }

    /**
     * Loads the URN to be ready at the position without starting playback.
     */
    public void prepare(String urn, @Nullable Long startPositionMs, @Nullable PlaybackSettings playbackSettings) {
        if (released) {
            Log.w(TAG, "prepare on released controller " + urn);
            return;
        }
        if (!seekInCurrentStream(urn, startPositionMs, playbackSettings)) {
            load(urn, startPositionMs, playbackSettings, false);
        }
    }

    private boolean seekInCurrentStream(String urn, @Nullable Long startPositionMs, @Nullable PlaybackSettings playbackSettings) {
        if (mediaPlayerController == null || mediaPlayerController.isReleased() || fatalError != null || mediaComposition == null) {
            return false;
        }
        Chapter current = mediaComposition.findChapter(this.urn);
        Chapter requested = mediaComposition.findChapter(urn);
        if (current == null || current != requested) {
            return false;
        }
        this.urn = urn;
        if (playbackSettings != null) {
            this.playbackSettings = playbackSettings;
        }
        Segment segment = mediaPlayerController.getSegments().findSegmentById(urn);
        if (startPositionMs != null) {
            mediaPlayerController.seekTo(startPositionMs);
        } else if (segment != null && segment.isPositioned()) {
            mediaPlayerController.seekToSegment(segment);
        }
        return true;
    }

    private void load(String urn, @Nullable Long startPositionMs, @Nullable PlaybackSettings playbackSettings, boolean playWhenReady) {
        releaseMediaPlayer();
        requestGeneration++;
        this.urn = urn;
        this.startPosition = startPositionMs;
        this.playbackSettings = playbackSettings != null ? playbackSettings : new PlaybackSettings();
        this.playWhenReady = playWhenReady;
        this.mediaComposition = null;
        this.currentlyPlayingResource = null;
        this.fatalError = null;
        ensureMediaSession();
        if (playWhenReady) {
            activateMediaSession();
        }
        setLoading(true);
        for (Listener listener : listenersSnapshot()) {
            listener.onPlaybackStart(this, urn, startPositionMs, this.playbackSettings, AudioManager.STREAM_MUSIC);
        }
        performanceReporter.onPlay(urn, this.playbackSettings);
        // The load starts from the main loop, so several calls in a row load only the last URN.
        handler.removeCallbacks(startRunnable);
        handler.post(startRunnable);
        startPending = true;
    }

    private void start() {
        startPending = false;
        final String requestedUrn = urn;
        if (requestedUrn == null) {
            return;
        }
        final int generation = requestGeneration;
        offlineFirstDataProvider.fetch(requestedUrn, new SRGLetterboxMediaFetcher.Listener() {
            @Override
            public void onMediaCompositionLoaded(@NonNull String urn, @NonNull MediaComposition mediaComposition) {
                if (generation != requestGeneration) {
                    return;
                }
                SRGLetterboxController.this.mediaComposition = mediaComposition;
                for (Listener listener : listenersSnapshot()) {
                    listener.onMediaCompositionLoaded(SRGLetterboxController.this, mediaComposition);
                }
            }

            @Override
            public void onPlayableResourceResolved(@NonNull String urn, @NonNull Resource resource, @NonNull String url) {
                if (generation != requestGeneration) {
                    return;
                }
                startMediaPlayer(resource, url);
            }

            @Override
            public void onFailure(@NonNull String urn, @NonNull SRGMediaPlayerException exception) {
                if (generation != requestGeneration) {
                    return;
                }
                Log.w(TAG, "load failed " + urn, exception);
                fatalError = exception;
                playWhenReady = false;
                setLoading(false);
                for (Listener listener : listenersSnapshot()) {
                    listener.onMediaLoadFailed(SRGLetterboxController.this, exception);
                }
            }
        });
    }

    private void startMediaPlayer(@NonNull Resource resource, @NonNull String url) {
        currentlyPlayingResource = resource;
        SRGMediaPlayerController player = new SRGMediaPlayerController(mediaSession);
        player.setMuted(muted);
        player.setSegments(parseSegmentList(mediaComposition));
        player.registerEventListener(engineListener);
        mediaPlayerController = player;
        for (Listener listener : listenersSnapshot()) {
            listener.onMediaPlayerConnected(this, player);
        }
        String licenceUrl = resource.getDrmLicenseUrl();
        performanceReporter.onPlayerStart(urn, url, licenceUrl);
        Segment segment = player.getSegments().findSegmentById(urn);
        player.prepare(url, startPosition, licenceUrl != null ? new DrmConfig(licenceUrl) : null);
        if (startPosition == null && segment != null && segment.isPositioned()) {
            player.seekToSegment(segment);
        }
        if (playWhenReady) {
            player.play();
        }
    }

    private void onEngineEvent(SRGMediaPlayerController player, SRGMediaPlayerController.Event event) {
        if (player != mediaPlayerController) {
            return;
        }
        if (debugMode) {
            Log.d(TAG, urn + " " + event);
        }
        switch (event.type) {
            case MEDIA_READY_TO_PLAY:
                performanceReporter.onPlayerReady(player, urn);
                break;
            case FATAL_ERROR:
                fatalError = event.exception;
                playWhenReady = false;
                if (urn != null && event.exception != null) {
                    performanceReporter.onPlayerError(urn, event.exception);
                }
                break;
            case PLAYING_STATE_CHANGE:
                playWhenReady = player.getPlayWhenReady();
                break;
            default:
                break;
        }
        setLoading(player.isLoading());
        String playedUrn = urn;
        MediaComposition composition = mediaComposition;
        for (Listener listener : listenersSnapshot()) {
            listener.onMediaPlayerEvent(this, player, event, playedUrn, composition);
        }
        if (event.type == SRGMediaPlayerController.Event.Type.MEDIA_COMPLETED && composition != null) {
            Chapter chapter = composition.findChapter(playedUrn);
            if (chapter != null && chapter.isLive()) {
                for (Listener listener : listenersSnapshot()) {
                    listener.onLiveMediaCompleted(this, playedUrn);
                }
            }
        }
    }

    public void pause() {
        playWhenReady = false;
        if (mediaPlayerController != null) {
            mediaPlayerController.pause();
        }
    }

    /**
     * Seeks the engine, or keeps the position for the next load when none is connected.
     */
    public void seekTo(long positionMs) {
        if (mediaPlayerController != null && !mediaPlayerController.isReleased()) {
            mediaPlayerController.seekTo(positionMs);
        } else {
            startPosition = positionMs;
        }
    }

    public void goBackToLive() {
        if (mediaPlayerController != null && mediaPlayerController.isLive()) {
            mediaPlayerController.seekTo(mediaPlayerController.getMediaDuration());
        }
    }

    /**
     * Seeks to a segment of the playing stream, or plays a media listed beside it.
     */
    public void playOrSeekToSegment(@NonNull Segment segment) {
        if (mediaPlayerController != null && segment.isPositioned() && mediaPlayerController.getSegments().contains(segment)) {
            urn = segment.getIdentifier();
            mediaPlayerController.seekToSegment(segment);
            play();
        } else {
            play(segment.getIdentifier(), null, playbackSettings);
        }
    }

    /**
     * Stops playback and disconnects the engine. The URN and composition stay, so {@link #play()}
     * loads the media again, from the position of the last {@link #seekTo(long)}.
     */
    public void stopMedia() {
        handler.removeCallbacks(startRunnable);
        startPending = false;
        requestGeneration++;
        playWhenReady = false;
        if (mediaPlayerController != null && !mediaPlayerController.isReleased()) {
            startPosition = mediaPlayerController.getMediaPosition();
        }
        releaseMediaPlayer();
        setLoading(false);
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
    }

    /**
     * Stops playback for good and leaves the repository. A released controller plays no more.
     */
    public void release() {
        if (released) {
            return;
        }
        stopMedia();
        released = true;
        SRGLetterboxDependencies.getInstance().getSrgLetterboxControllerRepository().removeController(this);
        if (mediaSessionConnector != null) {
            mediaSessionConnector.setLetterboxController(null);
            mediaSessionConnector = null;
        }
        if (mediaSession != null && ownsMediaSession) {
            mediaSession.release();
            mediaSession = null;
        }
        for (Listener listener : listenersSnapshot()) {
            listener.onLetterboxControllerReleased(this);
        }
    }

    /**
     * The engine is released first, so its last events still reach the listeners with the URN
     * they belong to.
     */
    private void releaseMediaPlayer() {
        SRGMediaPlayerController player = mediaPlayerController;
        if (player == null) {
            return;
        }
        player.release();
        player.unregisterEventListener(engineListener);
        mediaPlayerController = null;
        for (Listener listener : listenersSnapshot()) {
            listener.onMediaPlayerDisconnected(this, player);
        }
    }

    public void setMute(boolean muted) {
        this.muted = muted;
        if (mediaPlayerController != null) {
            mediaPlayerController.setMuted(muted);
        }
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    private void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            for (Listener listener : listenersSnapshot()) {
                listener.onLoadingStateChanged(this);
            }
        }
    }

    // endregion

    // region media session

    private void ensureMediaSession() {
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(context, TAG + "-" + Integer.toHexString(System.identityHashCode(this)));
            ownsMediaSession = true;
        }
        if (mediaSessionConnector == null) {
            mediaSessionConnector = new MediaSessionConnector(mediaSession, context);
            mediaSessionConnector.setLetterboxController(this);
        }
    }

    private void activateMediaSession() {
        if (mediaSession != null && !mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
    }

    @Nullable
    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    // endregion

    // region listeners and repository

    /**
     * Adds a listener; a new one is told at once of the loaded composition and the connected
     * engine.
     */
    public void registerListener(@NonNull Listener listener) {
        if (listeners.add(listener)) {
            if (mediaComposition != null) {
                listener.onMediaCompositionLoaded(this, mediaComposition);
            }
            if (mediaPlayerController != null) {
                listener.onMediaPlayerConnected(this, mediaPlayerController);
            }
        }
    }

    public void unregisterListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public Collection<Listener> getListeners() {
        return Collections.unmodifiableList(listenersSnapshot());
    }

    private List<Listener> listenersSnapshot() {
        return new ArrayList<>(listeners);
    }

    public void setAsMainController() {
        SRGLetterboxDependencies.getInstance().getSrgLetterboxControllerRepository().setMainController(this);
    }

    public int getRepositoryKey() {
        return SRGLetterboxDependencies.getInstance().getSrgLetterboxControllerRepository().findOrAddController(this);
    }

    // endregion

    // region state

    @Nullable
    public String getUrn() {
        return urn;
    }

    @Nullable
    public MediaComposition getMediaComposition() {
        return mediaComposition;
    }

    @Nullable
    public SRGMediaPlayerController getMediaPlayerController() {
        return mediaPlayerController;
    }

    @NonNull
    public PlaybackSettings getPlaybackSettings() {
        return playbackSettings;
    }

    @Nullable
    public Resource getCurrentlyPlayingResource() {
        return currentlyPlayingResource;
    }

    @Nullable
    public Channel getChannelInformation() {
        return mediaComposition != null ? mediaComposition.getChannel() : null;
    }

    /**
     * Position in ms; without an engine, the position the next load starts at (null: default).
     */
    @Nullable
    public Long getMediaPosition() {
        return mediaPlayerController != null ? Long.valueOf(mediaPlayerController.getMediaPosition()) : startPosition;
    }

    /**
     * Duration in ms, 0 while unknown.
     */
    public long getMediaDuration() {
        return mediaPlayerController != null ? Math.max(0, mediaPlayerController.getMediaDuration()) : 0;
    }

    public int getBufferPercentage() {
        return mediaPlayerController != null ? mediaPlayerController.getBufferPercentage() : 0;
    }

    public boolean isPlaying() {
        return mediaPlayerController != null && mediaPlayerController.isPlaying();
    }

    public boolean isLive() {
        if (mediaPlayerController != null && mediaPlayerController.getMediaDuration() >= 0) {
            return mediaPlayerController.isLive();
        }
        Chapter chapter = mediaComposition != null ? mediaComposition.findChapter(urn) : null;
        return chapter != null && chapter.isLive();
    }

    /**
     * True while a media is loading: composition, stream token, or engine preparing or buffering.
     */
    public boolean isLoading() {
        return loading;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * True between a play request and the start of its load.
     */
    public boolean isStartHandlerPending() {
        return startPending;
    }

    /**
     * Whether playback is wanted, also while the media loads.
     */
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * The engine's state; RELEASED while no engine is connected.
     */
    @NonNull
    public SRGMediaPlayerController.State getPlayerState() {
        return mediaPlayerController != null ? mediaPlayerController.getState() : SRGMediaPlayerController.State.RELEASED;
    }

    @Nullable
    public Throwable getFatalError() {
        return fatalError;
    }

    /**
     * The message to show for the fatal error, with the error; both null without one.
     */
    @NonNull
    public Pair<String, Throwable> getLocalizedErrorException() {
        Throwable error = fatalError;
        if (error == null) {
            return new Pair<>(null, null);
        }
        if (error instanceof SRGLetterboxMediaFetcher.BlockedException) {
            return new Pair<>(LawyerUtils.getBlockingReason(((SRGLetterboxMediaFetcher.BlockedException) error).blockReason, context), error);
        }
        return new Pair<>(context.getString(R.string.letterbox_error_playback), error);
    }

    @NonNull
    public MediaPlayerTimeLine getPlayerTimeLine() {
        return mediaPlayerController != null ? mediaPlayerController.getPlayerTimeLine() : new MediaPlayerTimeLine(System.currentTimeMillis(), 0);
    }

    /**
     * The segment of the playing stream at the position, or null.
     */
    @Nullable
    public Segment getSegment(long position) {
        return mediaPlayerController != null ? mediaPlayerController.getSegment(position) : null;
    }

    /**
     * The URN of the chapter after the playing one in the composition, or null at the last.
     */
    @Nullable
    public String getNextMedia() {
        return getNeighbourMedia(1);
    }

    /**
     * The URN of the chapter before the playing one in the composition, or null at the first.
     */
    @Nullable
    public String getPreviousMedia() {
        return getNeighbourMedia(-1);
    }

    @Nullable
    private String getNeighbourMedia(int offset) {
        if (mediaComposition == null || playbackSettings.isStandAlone()) {
            return null;
        }
        List<Chapter> chapters = mediaComposition.getChapterList();
        int index = chapters.indexOf(mediaComposition.findChapter(urn));
        int neighbour = index + offset;
        return index >= 0 && neighbour >= 0 && neighbour < chapters.size() ? chapters.get(neighbour).getUrn() : null;
    }

    // endregion

    // region statics

    /**
     * The rows of a composition for the segment list: the segments of the main chapter (with their
     * place in its stream), then, when the composition has other chapters, each chapter as a row
     * without a place, the main one first.
     */
    @NonNull
    public static SegmentList parseSegmentList(@Nullable MediaComposition mediaComposition) {
        SegmentList segments = new SegmentList();
        Chapter main = mediaComposition != null ? mediaComposition.findMainChapter() : null;
        if (main == null) {
            return segments;
        }
        if (main.getSegmentList() != null) {
            for (ch.srg.dataProvider.integrationlayer.retromodel.Segment segment : main.getSegmentList()) {
                long duration = segment.getDuration() > 0 ? segment.getDuration() : segment.getMarkOut() - segment.getMarkIn();
                segments.add(new Segment(segment.getUrn(), segment.getTitle(), segment.getDescription(), segment.getImageUrl(),
                        segment.getBlockReason(), new Mark(segment.getMarkIn(), null), new Mark(segment.getMarkOut(), null),
                        duration, !segment.isHidden(), main.isLive(), main.is360()));
            }
        }
        if (mediaComposition.getChapterList().size() > 1) {
            segments.add(chapterRow(main));
            for (Chapter chapter : mediaComposition.getChapterList()) {
                if (chapter != main) {
                    segments.add(chapterRow(chapter));
                }
            }
        }
        return segments;
    }

    private static Segment chapterRow(Chapter chapter) {
        Mark start = new Mark(0, null);
        return new Segment(chapter.getUrn(), chapter.getTitle(), chapter.getDescription(), chapter.getImageUrl(),
                chapter.getBlockReason(), start, start, chapter.getDuration(), true, chapter.isLive(), chapter.is360());
    }

    /**
     * The icon for a blocking reason, 0 for none.
     */
    @DrawableRes
    public static int getBlockReasonDrawable(@Nullable String blockingReason) {
        BlockingReason reason = BlockingReason.fromValue(blockingReason);
        if (reason == null) {
            return 0;
        }
        return reason == BlockingReason.STARTDATE ? R.drawable.ic_horloge : R.drawable.letterbox_ic_blocked;
    }

    // endregion

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getRepositoryKey());
    }

    public static final Creator<SRGLetterboxController> CREATOR = new Creator<SRGLetterboxController>() {
        @Override
        public SRGLetterboxController createFromParcel(Parcel in) {
            return SRGLetterboxDependencies.getInstance().getSrgLetterboxControllerRepository().getOrCreateController(in.readInt());
        }

        @Override
        public SRGLetterboxController[] newArray(int size) {
            return new SRGLetterboxController[size];
        }
    };

    // endregion

    @Override
    public String toString() {
        return "SRGLetterboxController{" + urn + (released ? ", released" : "") + '}';
    }
}
