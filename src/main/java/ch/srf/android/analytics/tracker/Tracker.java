package ch.srf.android.analytics.tracker;

import androidx.annotation.NonNull;

import ch.srf.android.analytics.AnalyticsEvent;

/**
 * A target of the analytics context. It receives its own prepared copy of every published event.
 */
public interface Tracker {

    void sendEvent(@NonNull AnalyticsEvent<?> event);

}
