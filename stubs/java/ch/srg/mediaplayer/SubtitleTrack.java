/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer), which no
 * registry serves: a subtitle track of a stream. Written from its callers in this project.
 */
package ch.srg.mediaplayer;

import androidx.annotation.Nullable;

/**
 * A subtitle rendition announced by the stream's master playlist.
 */
public class SubtitleTrack {

    public final String trackId;
    @Nullable
    public final String language;
    @Nullable
    public final String name;

    public SubtitleTrack(String trackId, @Nullable String language, @Nullable String name) {
        this.trackId = trackId;
        this.language = language;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubtitleTrack && trackId.equals(((SubtitleTrack) o).trackId);
    }

    @Override
    public int hashCode() {
        return trackId.hashCode();
    }

    @Override
    public String toString() {
        return "SubtitleTrack{" + trackId + ", " + language + ", " + name + '}';
    }
}
