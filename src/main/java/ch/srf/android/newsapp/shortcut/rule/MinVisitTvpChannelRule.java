/*
 * Selection rule for the TV channel shortcut: the inherited minimum-visit check decides whether a
 * shortcut is due, and a weighted database query picks which measurement it shows.
 */
package ch.srf.android.newsapp.shortcut.rule;

import androidx.annotation.RequiresApi;

import ch.srf.android.newsapp.analytics.content.TvpContentDescription;
import ch.srf.android.shortcut.GlobalConfig;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.persistence.OrmDatabase;
import ch.srf.android.shortcut.rule.ExecutionResult;
import ch.srf.android.shortcut.rule.MinVisitRule;

import java.util.HashMap;
import java.util.Map;

@RequiresApi
public class MinVisitTvpChannelRule extends MinVisitRule<Measurement> {
    public MinVisitTvpChannelRule() {
        super(TvpContentDescription.CONTENT_TYPE);
    }

    @Override
    protected ExecutionResult<Measurement> onExecute(OrmDatabase database, GlobalConfig config, String contentType) {
        ExecutionResult<Measurement> minVisitResult = super.onExecute(database, config, contentType);

        // Weights per event type for ranking: streaming counts 0.5, while TV programme and detail
        // events count 1.
        Map<String, Float> weights = new HashMap<>();
        weights.put(TvpContentDescription.EVENT_TYPE_STREAMING, 0.5f);
        weights.put(TvpContentDescription.EVENT_TYPE_TVP, 1f);
        weights.put(TvpContentDescription.EVENT_TYPE_DETAIL, 1f);
        Measurement bestMeasurement = database.findLongestVisitedMeasurement(contentType, weights);

        // Valid only when the base rule passed and the query found a measurement; the data from
        // the base result is dropped in favour of the weighted pick.
        return new ExecutionResult<>(minVisitResult.isValid() && bestMeasurement != null, bestMeasurement);
    }
}
