package ch.srf.android.shortcut.rule;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.shortcut.GlobalConfig;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.impl.LandingpageShortcut;
import ch.srf.android.shortcut.persistence.OrmDatabase;

import java.util.Objects;

/**
 * Chooses the landing page the user spent the most time on, once landing pages were visited at
 * least minVisits times. One landing page is never chosen (typically the start page, which the app
 * opens anyway); when it leads, the runner-up is taken.
 */
@RequiresApi
public class LandingpageMinVisitRule extends MinVisitRule<Measurement> {

    private final String excludedContentId;

    private final int minVisits;

    public LandingpageMinVisitRule(@NonNull String excludedContentId, int minVisits) {
        super("Landingpage");
        this.excludedContentId = excludedContentId;
        this.minVisits = minVisits;
    }

    @Override
    protected ExecutionResult<Measurement> onExecute(OrmDatabase database, GlobalConfig config, String contentType) {
        if (!super.onExecute(database, config, contentType).isValid()) {
            return new ExecutionResult<>(false);
        }
        Measurement best = database.findLongestVisitedMeasurement(contentType, LandingpageShortcut.getWeightMap());
        if (best != null && Objects.equals(excludedContentId, best.getContentId())) {
            best = database.findLongestVisitedMeasurement(contentType, LandingpageShortcut.getWeightMap(), 1);
        }
        return new ExecutionResult<>(best != null, best);
    }

    @Override
    protected int getMinVisits(GlobalConfig config) {
        return minVisits;
    }
}
