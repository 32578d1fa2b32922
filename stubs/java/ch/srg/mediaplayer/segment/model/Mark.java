/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer.segment), which
 * no registry serves: a point of a segment in the stream. Written from its callers in this project.
 */
package ch.srg.mediaplayer.segment.model;

import androidx.annotation.Nullable;

import java.util.Date;

/**
 * A position in the stream in milliseconds, and the wall-clock date it stands for when the stream
 * has one (live and recorded live streams).
 */
public class Mark {

    private final long position;
    @Nullable
    private final Date date;

    public Mark(long position, @Nullable Date date) {
        this.position = position;
        this.date = date;
    }

    public long getPosition() {
        return position;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Mark)) return false;
        Mark mark = (Mark) o;
        return position == mark.position && (date != null ? date.equals(mark.date) : mark.date == null);
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(position).hashCode() + (date != null ? date.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Mark{" + position + (date != null ? ", " + date : "") + '}';
    }
}
