// Stand-in for the A/B-testing SDK's hit types (com.bridador.flagship.api.Hit), which no registry
// serves: the hits the app sends, as the JSON the SDK stores and sends.
package com.bridador.flagship.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * A hit reports something a visitor did to the A/B-testing server. Its content is JSON; the SDK
 * stores it in its database until the server has taken it.
 */
public abstract class Hit {

    private final String type;
    private final JsonObject content = new JsonObject();

    Hit(@NonNull String type) {
        this.type = type;
        content.addProperty("type", type);
    }

    /** The hit's type as stored, e.g. "EVENT". */
    @NonNull
    public String getType() {
        return type;
    }

    /** A copy of the hit's content. */
    @NonNull
    public JsonObject toJson() {
        return content.deepCopy();
    }

    /** What kind of event an {@link Event} is. */
    public enum EventCategory {
        ACTION_TRACKING
    }

    /** An event: its category and action, optionally a label and a value. */
    public static class Event extends Hit {

        public Event(@NonNull EventCategory category, @NonNull String action) {
            super("EVENT");
            content().addProperty("category", category.name());
            content().addProperty("action", action);
        }

        public Event withEventLabel(@NonNull String label) {
            content().addProperty("label", label);
            return this;
        }

        public Event withEventValue(long value) {
            content().addProperty("value", value);
            return this;
        }
    }

    JsonObject content() {
        return content;
    }
}
