/*
 * A mutable string map sent as one TagCommander event, with its id kept under "event_id". The
 * setters write into the map and return this for chaining. Equality and hashing follow the current
 * map contents.
 */
package ch.srg.analytics.tagcommander;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TCEvent {

    private final Map<String, String> data;

    public TCEvent(@NonNull Map<String, String> data) {
        // The caller's map is kept as is, not copied, so later changes on either side are shared.
        this.data = data;
    }

    public TCEvent(String event_id) {
        this(new HashMap<String, String>(20));
        setEvent(event_id);
    }

    public TCEvent setData(String key, String value) {
        data.put(key, value);
        return this;
    }

    public TCEvent setEvent(String event_id) {
        data.put("event_id", event_id);
        return this;
    }

    public TCEvent setAll(Map<String, String> all) {
        data.putAll(all);
        return this;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TCEvent tcEvent = (TCEvent) o;
        return Objects.equals(data, tcEvent.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data);
    }
}
