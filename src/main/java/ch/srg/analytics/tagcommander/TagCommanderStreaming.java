/*
 * Turns media player events from a letterbox controller into streaming analytics events ("play",
 * "pause", "seek", "stop", "eof", "segment", "pos", "uptime") that it hands to
 * TagCommanderDelegate. onMediaPlayerEvent gathers the volume, resource, chapter and user data,
 * and processStreamingEvent restarts the inner StreamTracker if it was released, refreshes its
 * data and feeds it the event. StreamTracker keeps a small Idle/Play/Pause/Seek state machine so
 * that repeated player events do not resend the same event. While not released, it reposts itself
 * on the Handler every second to emit periodic position and live uptime events. The outer timing
 * fields and the live flag are shared state that only the tracker reads and writes.
 */
package ch.srg.analytics.tagcommander;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.analytics.R;
import ch.srg.analytics.utils.VolumeManager;
import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.dataProvider.integrationlayer.retromodel.Resource;
import ch.srg.mediaplayer.AudioTrack;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SubtitleTrack;
import ch.srg.mediaplayer.segment.model.Segment;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.utils.SRGLetterboxConfig;

import java.util.HashMap;
import java.util.Map;

class TagCommanderStreaming implements SRGLetterboxController.Listener {
    @NonNull
    private SRGLetterboxController letterboxController;
    private TagCommanderDelegate analytics;
    private VolumeManager volumeManager;

    @NonNull
    private StreamTracker streamTracker = new StreamTracker();
    /**
     * Created in the constructor, so it posts to the looper of the thread that built this object;
     * scheduling and enable(false) both clear all of its callbacks with a null token.
     */
    private Handler handler;

    // the total display time for the stream since entering the playback
    // For livestream, the tracking position is minus the dvr start, so it may go 1 min back.
    // In this case, we count the number of seconds played and show it to the user to keep the permanent
    // growing counter.
    private long totalPlayTime;
    // the last position sent with a TC event
    private long lastMediaPositionSent;
    /**
     * Wall-clock time of the last "pos" event; run sends another only once more than 30 s have
     * passed since this value.
     */
    private long lastPosEvent;
    /**
     * Wall-clock time of the last "uptime" event; run sends another only once more than 60 s have
     * passed, and onPlaying sets it 30 s in the past so the first uptime comes after 30 s.
     */
    private long lastUptimeEvent;
    /**
     * Captured on each switch to Play; send uses it to decide whether to report a timeshift and
     * whether media_position carries the total play time instead of the media position.
     */
    private boolean live;

    TagCommanderStreaming(@NonNull SRGLetterboxController letterboxController, @NonNull TagCommanderDelegate analytics, @NonNull VolumeManager volumeManager) {
        this.analytics = analytics;
        this.volumeManager = volumeManager;
        this.letterboxController = letterboxController;
        handler = new Handler();
    }

    /**
     * Values that are missing or not Strings are skipped, and null settings yield an empty map,
     * never null.
     */
    private Map<String, String> getUserData(SRGLetterboxController.PlaybackSettings playbackSettings) {
        Map<String, String> userData = new HashMap<>();

        if (playbackSettings != null) {
            Object sourceId = playbackSettings.get(R.id.tagcommander_source_id);
            if (sourceId instanceof String) {
                userData.put("source_id", (String) sourceId);
            }
            Object deviceType = playbackSettings.get(R.id.tagcommander_device_type);
            if (deviceType instanceof String) {
                userData.put("navigation_device", (String) deviceType);
            }
        }

        return userData;
    }

    @Override
    public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String urn, @Nullable MediaComposition mediaComposition) {
        int streamMusicVolume;
        // Read on every event so each analytics event reports the volume at the moment it is sent.
        streamMusicVolume = volumeManager.getVolume();

        Resource resource = controller.getCurrentlyPlayingResource();
        Map<String, String> userData = getUserData(controller.getPlaybackSettings());

        // Stays null when there is no composition; otherwise it is the chapter matching the urn.
        Chapter chapter = null;
        if (mediaComposition != null) {
            chapter = mediaComposition.findChapter(urn);
        }

        processStreamingEvent(event, streamMusicVolume, mediaPlayerController, urn, mediaComposition, chapter, resource, userData);
    }


    /**
     * Order matters: a released tracker is restarted first, then its data is refreshed and the
     * event processed, and only after that is a RELEASED event turned into release(), so the
     * "stop" sent by onStop still carries the old data and player.
     */
    private void processStreamingEvent(SRGMediaPlayerController.Event event, int streamMusicVolume,
                                       SRGMediaPlayerController mediaPlayerController, String urn, @Nullable MediaComposition mediaComposition,
                                       @Nullable Chapter chapter, @Nullable Resource resource, @Nullable Map<String, String> userData) {
        if (streamTracker.released) {
            // Restart needs both a urn and a composition and must not happen on the RELEASED event
            // itself, which would restart a tracker that is about to be released.
            if ((urn != null) && (mediaComposition != null) &&
                    (event.state != SRGMediaPlayerController.State.RELEASED)) {
                streamTracker.setData(mediaComposition, chapter, resource, userData);
                streamTracker.start(mediaPlayerController);
            }
        }

        // With a null composition the tracker keeps the data it had from earlier events.
        if (mediaComposition != null) {
            streamTracker.setData(mediaComposition, chapter, resource, userData);
        }
        streamTracker.onMediaPlayerEvent(event, streamMusicVolume);

        if (event.state == SRGMediaPlayerController.State.RELEASED) {
            streamTracker.release();
        }
    }

    /**
     * Enabling starts tracking the current playback only if both a player and a composition exist,
     * otherwise it does nothing; disabling sends "stop" if not idle, drops pending periodic runs
     * and releases the tracker.
     */
    public void enable(boolean enabled) {
        if (enabled) {
            if ((letterboxController.getMediaPlayerController() == null) || (letterboxController.getMediaComposition() == null)) {
                return;
            }

            MediaComposition mediaComposition = letterboxController.getMediaComposition();
            String urn = letterboxController.getUrn();

            Resource resource = letterboxController.getCurrentlyPlayingResource();
            Map<String, String> userData = getUserData(letterboxController.getPlaybackSettings());

            Chapter chapter = null;
            if (mediaComposition != null) {
                chapter = mediaComposition.findChapter(urn);
            }

            streamTracker.setData(mediaComposition, chapter, resource, userData);
            streamTracker.start(letterboxController.getMediaPlayerController());
        } else {
            streamTracker.onStop();
            handler.removeCallbacksAndMessages(null);
            streamTracker.release();
        }
    }

    enum StreamingState {
        Idle, Play, Pause, Seek
    }

    enum SegmentOrigin {
        /**
         * toString returns this label, which send reports as segment_change_origin.
         */
        start("start"),
        click("click");

        private String tcLabel;

        SegmentOrigin(String tcLabel) {
            this.tcLabel = tcLabel;
        }

        @Override
        @NonNull
        public String toString() {
            return tcLabel;
        }
    }


    private class StreamTracker implements Runnable {
        /**
         * Starts true so that the first event with a urn and composition triggers start().
         */
        private boolean released = true;

        private StreamingState streamingState = StreamingState.Idle;
        @Nullable
        private Segment selectedSegment;
        /**
         * Set together with selectedSegment; it is only read while selectedSegment is non-null.
         */
        private SegmentOrigin selectedSegmentOrigin;

        @Nullable
        private SRGMediaPlayerController mediaPlayerController;

        private MediaComposition mediaComposition;

        @Nullable
        private Chapter chapter;

        @Nullable
        private Resource resource;

        private HashMap<String, String> userData;

        // we can miss the last media duration when receiving stop if the mediaplayer was destroyed
        private long lastValidMediaDuration;
        // we can miss the last media position when receiving stop if the mediaplayer was destroyed
        private long lastValidMediaPosition;

        /**
         * SystemClock uptime of the last accumulation into totalPlayTime; 0 means no interval is
         * being counted.
         */
        private long lastTotalPlayTimeUpdate;

        private int streamMusicVolume;

        /**
         * If the player is already playing, onPlaying sends "play" at once rather than waiting for
         * a later playing state change.
         */
        public void start(SRGMediaPlayerController mediaPlayerController) {
            this.mediaPlayerController = mediaPlayerController;
            released = false;

            if (mediaPlayerController.isPlaying()) {
                onPlaying();
            }
        }

        /**
         * READY states, PLAYING_STATE_CHANGE and DID_SEEK in READY map the same way to play or
         * pause; a pending segment is reported after that, so the segment event follows the play
         * or pause event.
         */
        private void onMediaPlayerEvent(SRGMediaPlayerController.Event event, int streamMusicVolume) {
            this.streamMusicVolume = streamMusicVolume;
            switch (event.type) {
                case STATE_CHANGE:
                    switch (event.state) {
                        case RELEASED:
                            onStop();
                            break;
                        case READY:
                            if (event.mediaPlaying) {
                                onPlaying();
                            } else {
                                onPause();
                            }
                            if (selectedSegment != null) {
                                onSegment();
                            }
                            break;
                    }
                    break;
                case PLAYING_STATE_CHANGE:
                    if (event.state == SRGMediaPlayerController.State.READY) {
                        if (event.mediaPlaying) {
                            onPlaying();
                        } else {
                            onPause();
                        }
                        if (selectedSegment != null) {
                            onSegment();
                        }
                    }
                    break;
                case MEDIA_COMPLETED:
                    onEof();
                    break;
                case WILL_SEEK:
                    // Since we receive too many events, and til we find a solution, we filter them here:
                    // we send/update a seek event when:
                    // - in PLAY or PAUSE state
                    // - and the difference between the real media position and the last position sent is > threshold (set to 1s)
                    if ((streamingState == StreamingState.Play) || (streamingState == StreamingState.Pause)) {
                        // Example: if the last event was sent at 10 000 ms and the player is at 10
                        // 800 ms, the 800 ms gap is ignored; at 11 500 ms the gap exceeds 1000 ms
                        // and a seek is sent.
                        if (mediaPlayerController != null && ((Math.abs(mediaPlayerController.getMediaPosition() - lastMediaPositionSent) > 1000))) {
                            // Switching to Seek stops further WILL_SEEK events from sending until
                            // a play or pause moves the state back.
                            streamingState = StreamingState.Seek;
                            send("seek", event.mediaPosition);
                        }
                    }
                    break;
                case DID_SEEK:
                    if (event.state == SRGMediaPlayerController.State.READY) {
                        if (event.mediaPlaying) {
                            onPlaying();
                        } else {
                            onPause();
                        }
                        if (selectedSegment != null) {
                            onSegment();
                        }
                    }
                    break;
                case SEGMENT_SELECTED:
                    selectedSegment = event.segment;
                    // A segment chosen while the player is still PREPARING counts as "start"; any
                    // other selection counts as "click".
                    selectedSegmentOrigin = event.state == SRGMediaPlayerController.State.PREPARING ? SegmentOrigin.start : SegmentOrigin.click;
                    break;
                case SEGMENT_USER_SEEK_BLOCKED:
                case SEGMENT_SKIPPED_BLOCKED:
                    // Clearing the segment means no "segment" event is sent for a blocked segment.
                    selectedSegment = null;
                    break;
            }
        }

        private void onEof() {
            // In Idle nothing is sent, so a completion after a stop does not produce a second
            // closing event.
            if (streamingState != StreamingState.Idle) {
                sendStop(getPositionMs(), true);
            }
        }

        private void onStop() {
            if (streamingState != StreamingState.Idle) {
                sendStop(getPositionMs(), false);
            }
        }

        private long getPositionMs() {
            // When the player is gone or reports -1, falls back to the value cached by onPlaying
            // and run.
            long mediaPosition = mediaPlayerController != null ? mediaPlayerController.getMediaPosition() : -1;
            return mediaPosition == -1 ? lastValidMediaPosition : mediaPosition;
        }

        private long getDurationMs() {
            long mediaDuration = mediaPlayerController != null ? mediaPlayerController.getMediaDuration() : -1;
            return mediaDuration == -1 ? lastValidMediaDuration : mediaDuration;
        }

        /**
         * Play time is accumulated before sending so that a live media_position includes the last
         * interval; the counters are reset only after the event has used them.
         */
        private void sendStop(long positionMs, boolean isEof) {
            if (streamingState != StreamingState.Idle) {
                updateTotalPlayTime();

                streamingState = StreamingState.Idle;
                send(isEof ? "eof" : "stop", positionMs);

                totalPlayTime = 0;
                lastMediaPositionSent = Long.MIN_VALUE;
            }
        }


        private void onPause() {
            // Pause is only reported from Play or Seek, so pauses while Idle or already paused
            // send nothing.
            if ((streamingState == StreamingState.Play) || (streamingState == StreamingState.Seek)) {
                updateTotalPlayTime();

                streamingState = StreamingState.Pause;
                send("pause", getPositionMs());
            }
        }

        /**
         * live is captured before send because send reads it for the timeshift and position
         * fields.
         */
        private void onPlaying() {
            if (mediaPlayerController == null) {
                return;
            }

            if (streamingState != StreamingState.Play) {
                updateTotalPlayTime();

                streamingState = StreamingState.Play;
                live = mediaPlayerController.isLive();

                long position = mediaPlayerController.getMediaPosition();
                send("play", position);
                long now = System.currentTimeMillis();
                lastUptimeEvent = lastPosEvent = now;
                // With lastPosEvent = now the first "pos" comes after 30 s; moving lastUptimeEvent
                // 30 s back makes the 60 s uptime check also pass after 30 s.
                lastUptimeEvent -= 30 * DateUtils.SECOND_IN_MILLIS;
                lastValidMediaPosition = position;
                lastValidMediaDuration = mediaPlayerController.getMediaDuration();
                // Starts the one-second loop that run keeps alive.
                schedule();
            }
        }

        private void onSegment() {
            send("segment", mediaPlayerController != null ? mediaPlayerController.getMediaPosition() : -1);
            selectedSegment = null;
        }

        private void schedule() {
            // Removing pending posts first keeps at most one run queued, however often schedule is
            // called.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(this, 1000);
        }

        void release() {
            released = true;
        }

        /**
         * Example: marker at 5 000 and uptime now 6 000 while playing adds 1 000 ms; when not
         * playing the marker is reset to 0, so paused time is never counted and the first call
         * after resuming only sets the marker.
         */
        private void updateTotalPlayTime() {
            long uptime = SystemClock.uptimeMillis();

            if ((mediaPlayerController != null) && mediaPlayerController.isPlaying()) {
                if (lastTotalPlayTimeUpdate > 0) {
                    totalPlayTime += (uptime - lastTotalPlayTimeUpdate);
                }
                lastTotalPlayTimeUpdate = uptime;
            } else {
                lastTotalPlayTimeUpdate = 0;
            }
        }

        @Override
        public void run() {
            // Reschedules even while paused, so the loop runs until release() or enable(false)
            // clears the handler.
            if (!released) {
                if ((mediaPlayerController != null) && mediaPlayerController.isPlaying()) {
                    updateTotalPlayTime();
                    long now = System.currentTimeMillis();
                    long position = mediaPlayerController.getMediaPosition();
                    if (position != -1) {
                        lastValidMediaPosition = position;
                    }
                    long duration = mediaPlayerController.getMediaDuration();
                    if (duration != -1) {
                        lastValidMediaDuration = duration;
                    }
                    if (now > lastPosEvent + 30 * DateUtils.SECOND_IN_MILLIS) {
                        send("pos", position);
                        lastPosEvent = now;
                    }
                    if (mediaPlayerController.isLive()) {
                        long timeshift = getTimeshift(position);
                        // Uptime is only sent when playback is within 60 s of the live edge and at
                        // least 60 s after the previous uptime.
                        if (timeshift < 60 * DateUtils.SECOND_IN_MILLIS && now > lastUptimeEvent + 60 * DateUtils.SECOND_IN_MILLIS) {
                            send("uptime", position);
                            lastUptimeEvent = now;
                        }
                    }
                }
                schedule();
            }
        }

        /**
         * Later puts win on key conflicts: composition, then chapter, then resource analytics
         * data, then user data, then the player-derived fields added below.
         */
        private void send(String eventId, long position) {
            if (mediaPlayerController == null) {
                return;
            }

            HashMap<String, String> data = new HashMap<>();
            data.put("event_id", eventId);

            if (mediaComposition.getAnalyticsData() != null) {
                data.putAll(mediaComposition.getAnalyticsData());
            }

            if (chapter != null) {
                if (chapter.getAnalyticsData() != null) {
                    data.putAll(chapter.getAnalyticsData());
                }
            }

            if (resource != null) {
                if (resource.getAnalyticsData() != null) {
                    data.putAll(resource.getAnalyticsData());
                }
            }

            if (selectedSegment != null) {
                if (TextUtils.equals(eventId, "segment")) {
                    data.put("segment_change_origin", selectedSegmentOrigin.toString());
                }
            }

            if (userData != null) {
                data.putAll(userData);
            }

            // The current subtitle track is used, else the default one, else subtitles are
            // reported off; an empty language is reported as "UND".
            boolean withSubtitles = true;
            SubtitleTrack currentSubtitleTrack = mediaPlayerController.getSubtitleTrack();

            if (currentSubtitleTrack != null) {
                data.put("media_subtitle_selection", TextUtils.isEmpty(currentSubtitleTrack.language) ? "UND" : currentSubtitleTrack.language.toUpperCase());
            } else {
                SubtitleTrack defaultSubtitleTrack = mediaPlayerController.getDefaultSubtitleTrack();

                if (defaultSubtitleTrack != null) {
                    data.put("media_subtitle_selection", TextUtils.isEmpty(defaultSubtitleTrack.language) ? "UND" : defaultSubtitleTrack.language.toUpperCase());
                } else {
                    withSubtitles = false;
                }
            }

            data.put("media_subtitles_on", Boolean.toString(withSubtitles));

            // The audio field is only added when the player reports an audio track; the current
            // track is preferred over the default.
            if (mediaPlayerController.hasAudioTrack()) {
                AudioTrack audioTrack = mediaPlayerController.getCurrentAudioTrack();

                if (audioTrack == null) {
                    audioTrack = mediaPlayerController.getDefaultAudioTrack();
                }
                data.put("media_audio_track", audioTrack != null && !TextUtils.isEmpty(audioTrack.language) ? audioTrack.language.toUpperCase() : "UND");
            }

            // Example: duration 3 600 000 and position 3 560 000 give 40 000 ms, under a minute,
            // so 0 is sent; position 3 480 000 gives 120 000 ms, sent as "120".
            if (live) {
                long timeshift = getTimeshift(position);
                if (timeshift < 60 * DateUtils.SECOND_IN_MILLIS) {
                    timeshift = 0;
                }
                data.put("media_timeshift", String.valueOf(timeshift / 1000));
            }

            Long currentBandwidth = mediaPlayerController.getCurrentBandwidth();
            if (currentBandwidth != null) {
                data.put("media_bandwidth", String.valueOf(currentBandwidth));
            }
            data.put("media_volume", String.valueOf(streamMusicVolume));

            // The WILL_SEEK filter compares the player position against this value.
            lastMediaPositionSent = position;

            // For live streams the accumulated play time is sent, e.g. 95 400 ms becomes "95";
            // otherwise the position in whole seconds.
            data.put("media_position", String.valueOf((live ? totalPlayTime : position) / 1000));

            data.put("media_player_version", SRGLetterboxConfig.getVersion());
            data.put("media_player_display", SRGLetterboxConfig.getName());
            data.put("media_embedding_environment", analytics.getEnvironment().toString());

            analytics.sendData(data);
        }

        private long getTimeshift(long position) {
            // A zero position is treated as no timeshift; otherwise the distance from the end of
            // the duration.
            return (position != 0) ? getDurationMs() - position : 0;
        }

        void setData(@NonNull MediaComposition mediaComposition, @Nullable Chapter chapter, @Nullable Resource resource, @Nullable Map<String, String> data) {
            this.mediaComposition = mediaComposition;
            this.chapter = chapter;
            this.resource = resource;

            // The user data is copied, so later changes to the caller's map do not alter events
            // already queued for this tracker.
            userData = data != null ? new HashMap<>(data) : null;
        }
    }
}
