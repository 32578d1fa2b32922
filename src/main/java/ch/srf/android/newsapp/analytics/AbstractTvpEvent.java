/*
 * Base for TV program analytics events whose labels come from a JSON model. When prepared, it
 * copies a different JSON section depending on which tracking target the event is being prepared
 * for.
 */
package ch.srf.android.newsapp.analytics;

import ch.srf.android.analytics.AnalyticsEvent;

import com.google.gson.JsonObject;

public abstract class AbstractTvpEvent extends AnalyticsEvent<JsonObject> {

    AbstractTvpEvent(JsonObject model) {
        super(null, model);
        setMaxLevel(1);
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        if (getModel() != null) {
            // Targets other than these two get no labels from here, and a null model skips the
            // copying entirely.
            switch (getTarget()) {

                case "comscore":
                    setRawLabelsFromJson(getModel(), "tracking");
                    break;

                case "tagCommander":
                    setRawLabelsFromJson(getModel(), "webtrekk");
                    break;
            }
        }
    }

}
