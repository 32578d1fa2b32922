/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer), which no
 * registry serves: an audio track of a stream. Written from its callers in this project.
 */
package ch.srg.mediaplayer;

import androidx.annotation.Nullable;

/**
 * An audio rendition announced by the stream's master playlist.
 */
public class AudioTrack {

    public final String trackId;
    @Nullable
    public final String language;
    @Nullable
    public final String name;

    public AudioTrack(String trackId, @Nullable String language, @Nullable String name) {
        this.trackId = trackId;
        this.language = language;
        this.name = name;
    }

    @Override
    public String toString() {
        return "AudioTrack{" + trackId + ", " + language + ", " + name + '}';
    }
}
