/*
 * Builds an analytics event of a configured class from a model by reflection, publishes it, and
 * records the latest sent event per tracker target. Publishing registers this object as the
 * event's sent listener, so each onSent callback stores the event together with the tracker that
 * sent it, keyed by the event's target.
 */
package ch.srf.android.analytics;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import ch.srf.android.analytics.tracker.Tracker;
import ch.srf.android.core.util.Functions;

import java.util.HashMap;
import java.util.Map;

public class PendingEvent<Model> implements AnalyticsEvent.OnSentListener<Model> {
    private final Handler handler = new Handler();
    private final Map<String, Pair<AnalyticsEvent<Model>, Tracker>> latest = new HashMap<>();
    private final Class<? extends AnalyticsEvent<Model>> eventClass;

    public PendingEvent(Class<? extends AnalyticsEvent<Model>> eventClass) {
        this.eventClass = eventClass;
    }

    public void publish(Model model, Fragment fragment) {
        publish(model, fragment.getContext());
    }

    public void publish(Model model, Context context) {
        Functions.checkedException(() -> {
            // A null model publishes nothing.
            if (model != null) {
                AnalyticsEvent<Model> event = createEvent(model);
                event.setOnSentListener(this);
                event.publish(context);
            }
        });
    }

    @Override
    public void onSent(AnalyticsEvent<Model> event, Tracker tracker) {
        // A later event for the same target replaces the earlier pair.
        latest.put(event.getTarget(), new Pair<>(event, tracker));
    }

    private AnalyticsEvent<Model> createEvent(Model model) throws Exception {
        // getConstructor needs a public constructor whose parameter type is exactly the model's
        // runtime class; a subclass of the expected type fails with NoSuchMethodException.
        return eventClass.getConstructor(model.getClass()).newInstance(model);
    }

}
