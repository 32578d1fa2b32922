/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer.segment), which
 * no registry serves: maps wall-clock time to stream positions. Written from its callers in this
 * project.
 */
package ch.srg.mediaplayer.segment.model;

/**
 * The stream's window in wall-clock time: position 0 of the stream was played (or broadcast) at
 * startTimeMs, and the window lasts durationMs.
 */
public class MediaPlayerTimeLine {

    private final long startTimeMs;
    private final long durationMs;

    public MediaPlayerTimeLine(long startTimeMs, long durationMs) {
        this.startTimeMs = startTimeMs;
        this.durationMs = durationMs;
    }

    /**
     * The stream position of a wall-clock time in milliseconds.
     */
    public long getPosition(long wallClockTimeMs) {
        return wallClockTimeMs - startTimeMs;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    @Override
    public String toString() {
        return "MediaPlayerTimeLine{" + startTimeMs + ", " + durationMs + '}';
    }
}
