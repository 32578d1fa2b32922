/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer), which no
 * registry serves. Written from its callers in this project. A plain player without decoding: it
 * reads the stream's HLS playlists from the server (variants, renditions, segment durations, end of
 * list), then runs a state machine whose position is driven by the clock, and reports events to its
 * listeners on the main thread.
 */
package ch.srg.mediaplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.mediaplayer.segment.model.MediaPlayerTimeLine;
import ch.srg.mediaplayer.segment.model.Segment;
import ch.srg.mediaplayer.segment.model.SegmentList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One player for one stream: {@link #prepare} it once, then play, pause, seek and finally
 * {@link #release()} it. States go IDLE, PREPARING (playlists loading), BUFFERING, READY, and
 * RELEASED at the end; a seek passes through BUFFERING again.
 */
public class SRGMediaPlayerController {

    private static final String TAG = "SRGMediaPlayer";
    /** Time the stand-in takes to "buffer" before it is ready, after loading or seeking. */
    private static final long BUFFERING_MS = 200;
    /** How far ahead of the position the stand-in reports the stream as buffered. */
    private static final long BUFFER_AHEAD_MS = 30_000;
    private static final int HTTP_TIMEOUT_MS = 10_000;

    public enum State {
        IDLE, PREPARING, BUFFERING, READY, RELEASED
    }

    public interface Listener {
        void onMediaPlayerEvent(SRGMediaPlayerController mediaPlayerController, Event event);
    }

    /**
     * What happened, with the player's state, playing flag and position at that moment.
     */
    public static class Event {

        public enum Type {
            STATE_CHANGE,
            PLAYING_STATE_CHANGE,
            LOADING_STATE_CHANGED,
            MEDIA_READY_TO_PLAY,
            FIRST_FRAME_RENDERED,
            PLAYBACK_ACTUALLY_STARTED,
            STREAM_TIMELINE_CHANGED,
            WILL_SEEK,
            DID_SEEK,
            SEGMENT_SELECTED,
            SEGMENT_SKIPPED_BLOCKED,
            SEGMENT_USER_SEEK_BLOCKED,
            MEDIA_COMPLETED,
            MEDIA_STOPPED,
            TRANSIENT_ERROR,
            FATAL_ERROR
        }

        @NonNull
        public final Type type;
        @NonNull
        public final State state;
        public final boolean mediaPlaying;
        public final long mediaPosition;
        public final long mediaDuration;
        @Nullable
        public final String mediaUrl;
        @Nullable
        public final Segment segment;
        @Nullable
        public final String blockingReason;
        @Nullable
        public final SRGMediaPlayerException exception;

        Event(@NonNull SRGMediaPlayerController controller, @NonNull Type type, long mediaPosition, @Nullable Segment segment,
              @Nullable String blockingReason, @Nullable SRGMediaPlayerException exception) {
            this.type = type;
            this.state = controller.state;
            this.mediaPlaying = controller.isPlaying();
            this.mediaPosition = mediaPosition;
            this.mediaDuration = controller.duration;
            this.mediaUrl = controller.mediaUrl;
            this.segment = segment;
            this.blockingReason = blockingReason;
            this.exception = exception;
        }

        @Override
        public String toString() {
            return "Event{" + type + ", state=" + state + ", playing=" + mediaPlaying + ", position=" + mediaPosition
                    + (segment != null ? ", segment=" + segment.getIdentifier() : "")
                    + (blockingReason != null ? ", blockingReason=" + blockingReason : "")
                    + (exception != null ? ", exception=" + exception : "") + '}';
        }
    }

    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private final MediaSessionCompat mediaSession;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private volatile State state = State.IDLE;
    private volatile boolean playWhenReady;
    private volatile boolean clockRunning;
    /** Position when the clock was last anchored, in ms. */
    private volatile long anchorPosition;
    private volatile long anchorRealtime;
    /** Stream duration in ms (the DVR window for a live stream), -1 while unknown. */
    private volatile long duration = -1;
    private volatile boolean live;
    private boolean muted;
    private boolean playbackStarted;
    private boolean readyOnce;
    private boolean completed;
    private int loadGeneration;

    @Nullable
    private String mediaUrl;
    @Nullable
    private Long startPosition;
    @NonNull
    private SegmentList segments = new SegmentList();
    @Nullable
    private SRGMediaPlayerView mediaPlayerView;
    private float videoAspectRatio;
    @Nullable
    private Long bandwidth;

    @Nullable
    private DrmConfig drmConfig;
    private int drmRequestDuration;

    @NonNull
    private List<SubtitleTrack> subtitleTracks = Collections.emptyList();
    @Nullable
    private SubtitleTrack defaultSubtitleTrack;
    @Nullable
    private SubtitleTrack subtitleTrack;
    @NonNull
    private List<AudioTrack> audioTracks = Collections.emptyList();
    @Nullable
    private AudioTrack defaultAudioTrack;

    private final Runnable tick = this::onTick;
    private final Runnable firstReady = this::onFirstReady;
    private final Runnable seekReady = this::onSeekReady;

    /**
     * @param mediaSession the session of the player's owner, handed out by {@link #getMediaSession()}.
     */
    public SRGMediaPlayerController(@Nullable MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    // region listeners

    public void registerEventListener(@NonNull Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterEventListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    private void broadcast(Event.Type type) {
        broadcast(type, getMediaPosition(), null, null, null);
    }

    private void broadcast(Event.Type type, long position, @Nullable Segment segment, @Nullable String blockingReason,
                           @Nullable SRGMediaPlayerException exception) {
        Event event = new Event(this, type, position, segment, blockingReason, exception);
        Log.v(TAG, event.toString());
        for (Listener listener : listeners) {
            listener.onMediaPlayerEvent(this, event);
        }
    }

    // endregion

    // region loading

    /**
     * Loads the stream at url and becomes ready at startPositionMs (null: the start of a recording,
     * the live edge of a live stream). Playback starts when ready if {@link #play()} was called.
     */
    public void prepare(@NonNull String url, @Nullable Long startPositionMs, @Nullable DrmConfig drmConfig) {
        if (state != State.IDLE) {
            throw new IllegalStateException("prepare in state " + state);
        }
        this.mediaUrl = url;
        this.startPosition = startPositionMs;
        this.drmConfig = drmConfig;
        setState(State.PREPARING);
        final int generation = ++loadGeneration;
        Thread loader = new Thread(() -> {
            try {
                Stream stream = load(url, drmConfig);
                handler.post(() -> onLoaded(generation, stream));
            } catch (SRGMediaPlayerException e) {
                handler.post(() -> onLoadFailed(generation, e));
            }
        }, "SRGMediaPlayer loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void onLoaded(int generation, Stream stream) {
        if (generation != loadGeneration || state == State.RELEASED) {
            return;
        }
        duration = stream.durationMs;
        live = stream.live;
        bandwidth = stream.bandwidth;
        videoAspectRatio = stream.aspectRatio;
        subtitleTracks = stream.subtitleTracks;
        defaultSubtitleTrack = stream.defaultSubtitleTrack;
        subtitleTrack = defaultSubtitleTrack;
        audioTracks = stream.audioTracks;
        defaultAudioTrack = stream.defaultAudioTrack;
        drmRequestDuration = stream.drmRequestDuration;
        if (mediaPlayerView != null) {
            mediaPlayerView.setVideoAspectRatio(videoAspectRatio);
        }
        long position = startPosition != null ? startPosition : (live ? duration : 0);
        anchorPosition = clamp(position);
        setState(State.BUFFERING);
        handler.postDelayed(firstReady, BUFFERING_MS);
    }

    private void onFirstReady() {
        if (state != State.BUFFERING) {
            return;
        }
        Segment blocked = findBlockedSegment(anchorPosition);
        if (blocked != null) {
            anchorPosition = clamp(blocked.getMarkOut().getPosition());
            broadcast(Event.Type.SEGMENT_SKIPPED_BLOCKED, anchorPosition, blocked, blocked.getBlockingReason(), null);
        }
        state = State.READY;
        readyOnce = true;
        if (playWhenReady) {
            startClock();
        }
        broadcast(Event.Type.MEDIA_READY_TO_PLAY);
        broadcast(Event.Type.STATE_CHANGE);
        broadcast(Event.Type.LOADING_STATE_CHANGED);
        broadcast(Event.Type.STREAM_TIMELINE_CHANGED);
        if (playWhenReady) {
            onPlaybackStarted();
        }
    }

    private void onLoadFailed(int generation, SRGMediaPlayerException exception) {
        if (generation != loadGeneration || state == State.RELEASED) {
            return;
        }
        Log.w(TAG, "load failed " + mediaUrl, exception);
        playWhenReady = false;
        state = State.IDLE;
        broadcast(Event.Type.LOADING_STATE_CHANGED);
        broadcast(Event.Type.FATAL_ERROR, getMediaPosition(), null, null, exception);
    }

    // endregion

    // region playback

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (state == State.RELEASED || this.playWhenReady == playWhenReady) {
            return;
        }
        if (playWhenReady && completed) {
            // Playing again after the end starts over.
            completed = false;
            anchorPosition = live ? duration : 0;
        }
        this.playWhenReady = playWhenReady;
        if (state != State.READY) {
            // Applied when the player becomes ready.
            return;
        }
        if (playWhenReady) {
            startClock();
        } else {
            stopClock();
        }
        broadcast(Event.Type.PLAYING_STATE_CHANGE);
        if (playWhenReady) {
            onPlaybackStarted();
        }
    }

    private void onPlaybackStarted() {
        if (!playbackStarted) {
            playbackStarted = true;
            if (videoAspectRatio > 0) {
                // No frame is drawn in this stub. The event is sent once, when playback first
                // starts and the first variant gave a resolution. The library's player sends it
                // when its renderer shows the first video frame.
                broadcast(Event.Type.FIRST_FRAME_RENDERED);
            }
            broadcast(Event.Type.PLAYBACK_ACTUALLY_STARTED);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isPlaying() {
        return state == State.READY && playWhenReady;
    }

    /**
     * Seeks to a position in ms. A position inside a blocked segment goes to the segment's end.
     */
    public void seekTo(long positionMs) {
        seekTo(positionMs, null);
    }

    /**
     * Seeks to the start of a segment of {@link #getSegments()}.
     */
    public void seekToSegment(@NonNull Segment segment) {
        seekTo(segment.getMarkIn().getPosition(), segment);
    }

    private void seekTo(long positionMs, @Nullable Segment selected) {
        if (state == State.RELEASED) {
            return;
        }
        if (selected != null) {
            broadcast(Event.Type.SEGMENT_SELECTED, positionMs, selected, null, null);
        }
        if (state == State.IDLE || state == State.PREPARING) {
            startPosition = positionMs;
            return;
        }
        if (!readyOnce) {
            // Still buffering after the load: the player becomes ready there.
            anchorPosition = clamp(positionMs);
            return;
        }
        long target = clamp(positionMs);
        broadcast(Event.Type.WILL_SEEK, target, null, null, null);
        Segment blocked = findBlockedSegment(target);
        if (blocked != null) {
            target = clamp(blocked.getMarkOut().getPosition());
            broadcast(Event.Type.SEGMENT_USER_SEEK_BLOCKED, target, blocked, blocked.getBlockingReason(), null);
        }
        completed = false;
        stopClock();
        anchorPosition = target;
        setState(State.BUFFERING);
        handler.removeCallbacks(seekReady);
        handler.postDelayed(seekReady, BUFFERING_MS);
    }

    private void onSeekReady() {
        if (state != State.BUFFERING) {
            return;
        }
        state = State.READY;
        if (playWhenReady) {
            startClock();
        }
        broadcast(Event.Type.STATE_CHANGE);
        broadcast(Event.Type.LOADING_STATE_CHANGED);
        broadcast(Event.Type.DID_SEEK);
        if (playWhenReady) {
            onPlaybackStarted();
        }
    }

    /**
     * Stops playback for good: the player cannot be used afterwards.
     */
    public void release() {
        if (state == State.RELEASED) {
            return;
        }
        loadGeneration++;
        stopClock();
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayerView != null) {
            unbindFromMediaPlayerView(mediaPlayerView);
        }
        playWhenReady = false;
        state = State.RELEASED;
        broadcast(Event.Type.MEDIA_STOPPED);
        broadcast(Event.Type.STATE_CHANGE);
        listeners.clear();
    }

    public boolean isReleased() {
        return state == State.RELEASED;
    }

    @NonNull
    public State getState() {
        return state;
    }

    public boolean isLoading() {
        return state == State.PREPARING || state == State.BUFFERING;
    }

    private void setState(State state) {
        boolean wasLoading = isLoading();
        this.state = state;
        broadcast(Event.Type.STATE_CHANGE);
        if (wasLoading != isLoading()) {
            broadcast(Event.Type.LOADING_STATE_CHANGED);
        }
    }

    public void setMuted(boolean muted) {
        // The flag is only stored and no other code in this stub reads it, whereas the library's
        // player silences its audio when muted.
        this.muted = muted;
    }

    // endregion

    // region clock

    private void startClock() {
        if (!clockRunning) {
            anchorRealtime = SystemClock.elapsedRealtime();
            clockRunning = true;
        }
        scheduleTick();
    }

    private void stopClock() {
        if (clockRunning) {
            anchorPosition = getMediaPosition();
            clockRunning = false;
        }
        handler.removeCallbacks(tick);
    }

    /**
     * Plans the next moment the player must act: the start of the next blocked segment, or the end
     * of a recording.
     */
    private void scheduleTick() {
        handler.removeCallbacks(tick);
        if (!clockRunning) {
            return;
        }
        long position = getMediaPosition();
        long next = live ? Long.MAX_VALUE : duration;
        for (Segment segment : segments) {
            long markIn = segment.getMarkIn().getPosition();
            if (segment.isBlocked() && segment.isPositioned() && markIn > position && markIn < next) {
                next = markIn;
            }
        }
        if (next != Long.MAX_VALUE) {
            handler.postDelayed(tick, Math.max(0, next - position));
        }
    }

    private void onTick() {
        if (!clockRunning) {
            return;
        }
        long position = getMediaPosition();
        Segment blocked = findBlockedSegment(position);
        if (blocked != null) {
            long target = clamp(blocked.getMarkOut().getPosition());
            broadcast(Event.Type.SEGMENT_SKIPPED_BLOCKED, position, blocked, blocked.getBlockingReason(), null);
            anchorPosition = target;
            anchorRealtime = SystemClock.elapsedRealtime();
        }
        if (!live && getMediaPosition() >= duration) {
            stopClock();
            anchorPosition = duration;
            playWhenReady = false;
            completed = true;
            broadcast(Event.Type.MEDIA_COMPLETED);
            broadcast(Event.Type.PLAYING_STATE_CHANGE);
            return;
        }
        scheduleTick();
    }

    private long clamp(long position) {
        if (duration < 0) {
            return Math.max(0, position);
        }
        return Math.max(0, Math.min(duration, position));
    }

    /**
     * Position in ms: for a live stream inside its window, the window end being the live edge.
     */
    public long getMediaPosition() {
        if (!clockRunning) {
            return anchorPosition;
        }
        return clamp(anchorPosition + SystemClock.elapsedRealtime() - anchorRealtime);
    }

    /**
     * Duration in ms, the DVR window for a live stream, -1 while unknown.
     */
    public long getMediaDuration() {
        return duration;
    }

    public boolean isLive() {
        return live;
    }

    public int getBufferPercentage() {
        if (state != State.READY || duration <= 0) {
            return 0;
        }
        if (live) {
            return 100;
        }
        return (int) (Math.min(duration, getMediaPosition() + BUFFER_AHEAD_MS) * 100 / duration);
    }

    /**
     * The stream window in wall-clock time: position 0 stands for now minus the position.
     */
    @NonNull
    public MediaPlayerTimeLine getPlayerTimeLine() {
        return new MediaPlayerTimeLine(System.currentTimeMillis() - getMediaPosition(), Math.max(0, duration));
    }

    // endregion

    // region segments

    /**
     * The segments the player keeps to: blocked ones are skipped when reached and when sought into.
     */
    public void setSegments(@NonNull SegmentList segments) {
        this.segments = new SegmentList(segments);
        scheduleTick();
    }

    @NonNull
    public SegmentList getSegments() {
        return segments;
    }

    @Nullable
    public Segment getSegment(long position) {
        return segments.findSegmentAtPosition(position);
    }

    @Nullable
    private Segment findBlockedSegment(long position) {
        for (Segment segment : segments) {
            if (segment.isBlocked() && segment.contains(position)) {
                return segment;
            }
        }
        return null;
    }

    // endregion

    // region view, session and tracks

    public void bindToMediaPlayerView(@NonNull SRGMediaPlayerView view) {
        if (mediaPlayerView != null && mediaPlayerView != view) {
            unbindFromMediaPlayerView(mediaPlayerView);
        }
        mediaPlayerView = view;
        view.setVideoAspectRatio(videoAspectRatio);
    }

    public void unbindFromMediaPlayerView(@NonNull SRGMediaPlayerView view) {
        if (mediaPlayerView == view) {
            mediaPlayerView = null;
        }
    }

    @Nullable
    public SRGMediaPlayerView getMediaPlayerView() {
        return mediaPlayerView;
    }

    @Nullable
    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    @Nullable
    public DrmConfig getDrmConfig() {
        return drmConfig;
    }

    /**
     * Time the licence request took, in ms.
     */
    public int getDrmRequestDuration() {
        return drmRequestDuration;
    }

    /**
     * Whether the licence came from an offline store: the stand-in keeps none.
     */
    public boolean isDrmRequestOffline() {
        return false;
    }

    @NonNull
    public List<SubtitleTrack> getSubtitleTrackList() {
        return subtitleTracks;
    }

    @Nullable
    public SubtitleTrack getSubtitleTrack() {
        return subtitleTrack;
    }

    @Nullable
    public SubtitleTrack getDefaultSubtitleTrack() {
        return defaultSubtitleTrack;
    }

    /**
     * Shows the track, or no subtitles with null. A track the stream does not have is ignored.
     */
    public void setSubtitleTrack(@Nullable SubtitleTrack track) {
        if (track == null || subtitleTracks.contains(track)) {
            // The choice is only recorded and no subtitles are shown in this stub, whereas the
            // library's player renders the selected track over the video.
            subtitleTrack = track;
        }
    }

    public boolean hasAudioTrack() {
        return !audioTracks.isEmpty();
    }

    @Nullable
    public AudioTrack getCurrentAudioTrack() {
        return defaultAudioTrack;
    }

    @Nullable
    public AudioTrack getDefaultAudioTrack() {
        return defaultAudioTrack;
    }

    /**
     * Bandwidth of the played variant in bits per second, null when the playlist gives none.
     */
    @Nullable
    public Long getCurrentBandwidth() {
        return bandwidth;
    }

    // endregion

    // region playlists

    private static final class Stream {
        long durationMs;
        boolean live;
        Long bandwidth;
        float aspectRatio;
        List<SubtitleTrack> subtitleTracks = new ArrayList<>();
        SubtitleTrack defaultSubtitleTrack;
        List<AudioTrack> audioTracks = new ArrayList<>();
        AudioTrack defaultAudioTrack;
        int drmRequestDuration;
    }

    /**
     * Reads the playlist at url; a master playlist gives its renditions and first variant, whose
     * media playlist then gives the duration (sum of the segment durations) and whether the stream
     * is live (no end of list). Runs on the loader thread.
     */
    private static Stream load(String url, @Nullable DrmConfig drmConfig) throws SRGMediaPlayerException {
        Stream stream = new Stream();
        String playlist = get(url);
        String variantUrl = null;
        String[] lines = playlist.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("#EXTM3U")) {
            throw new SRGMediaPlayerException("Not a playlist: " + url);
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attributes = attributes(line.substring("#EXT-X-MEDIA:".length()));
                String id = attributes.get("GROUP-ID") + "/" + attributes.get("NAME");
                boolean isDefault = "YES".equals(attributes.get("DEFAULT"));
                if ("SUBTITLES".equals(attributes.get("TYPE"))) {
                    SubtitleTrack track = new SubtitleTrack(id, attributes.get("LANGUAGE"), attributes.get("NAME"));
                    stream.subtitleTracks.add(track);
                    if (isDefault) {
                        stream.defaultSubtitleTrack = track;
                    }
                } else if ("AUDIO".equals(attributes.get("TYPE"))) {
                    AudioTrack track = new AudioTrack(id, attributes.get("LANGUAGE"), attributes.get("NAME"));
                    stream.audioTracks.add(track);
                    if (isDefault || stream.defaultAudioTrack == null) {
                        stream.defaultAudioTrack = track;
                    }
                }
            } else if (line.startsWith("#EXT-X-STREAM-INF:") && variantUrl == null) {
                Map<String, String> attributes = attributes(line.substring("#EXT-X-STREAM-INF:".length()));
                if (attributes.containsKey("BANDWIDTH")) {
                    stream.bandwidth = Long.parseLong(attributes.get("BANDWIDTH"));
                }
                String resolution = attributes.get("RESOLUTION");
                if (resolution != null && resolution.contains("x")) {
                    String[] size = resolution.split("x");
                    stream.aspectRatio = Float.parseFloat(size[0]) / Float.parseFloat(size[1]);
                }
                for (int j = i + 1; j < lines.length && variantUrl == null; j++) {
                    String uri = lines[j].trim();
                    if (!uri.isEmpty() && !uri.startsWith("#")) {
                        variantUrl = resolve(url, uri);
                    }
                }
            }
        }
        if (variantUrl != null) {
            lines = get(variantUrl).split("\r?\n");
        }
        double seconds = 0;
        boolean ended = false;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                int comma = value.indexOf(',');
                seconds += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        stream.durationMs = Math.round(seconds * 1000);
        stream.live = !ended;
        stream.subtitleTracks = Collections.unmodifiableList(stream.subtitleTracks);
        stream.audioTracks = Collections.unmodifiableList(stream.audioTracks);
        if (drmConfig != null) {
            long start = SystemClock.elapsedRealtime();
            // The licence request here is an empty POST whose reply is discarded and only timed. A
            // real licence request carries the DRM system's key challenge, and its reply is the
            // licence the decoder needs.
            request("POST", drmConfig.getLicenceUrl());
            stream.drmRequestDuration = (int) (SystemClock.elapsedRealtime() - start);
        }
        return stream;
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> attributes = new LinkedHashMap<>();
        int i = 0;
        while (i < list.length()) {
            int eq = list.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = list.substring(i, eq).trim();
            int end;
            String value;
            if (eq + 1 < list.length() && list.charAt(eq + 1) == '"') {
                end = list.indexOf('"', eq + 2);
                if (end < 0) {
                    end = list.length();
                }
                value = list.substring(eq + 2, end);
                end = list.indexOf(',', end);
            } else {
                end = list.indexOf(',', eq + 1);
                value = list.substring(eq + 1, end < 0 ? list.length() : end);
            }
            attributes.put(name, value);
            if (end < 0) {
                break;
            }
            i = end + 1;
        }
        return attributes;
    }

    private static String resolve(String base, String uri) throws SRGMediaPlayerException {
        try {
            return new URL(new URL(base), uri).toString();
        } catch (IOException e) {
            throw new SRGMediaPlayerException("Bad playlist entry " + uri, e);
        }
    }

    private static String get(String url) throws SRGMediaPlayerException {
        return new String(request("GET", url), StandardCharsets.UTF_8);
    }

    private static byte[] request(String method, String url) throws SRGMediaPlayerException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            connection.setRequestMethod(method);
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new byte[0]);
                }
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new SRGMediaPlayerException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new SRGMediaPlayerException("Cannot load " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // endregion

    @Override
    public String toString() {
        return "SRGMediaPlayerController{" + mediaUrl + ", " + state + '}';
    }
}
