package ch.srf.android.shortcut.tracker;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.analytics.content.ContentDescriptionFactory;
import ch.srf.android.analytics.tracker.Tracker;
import ch.srf.android.core.util.Functions;
import ch.srf.android.shortcut.ShortcutMeasurer;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.event.MeasureEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Analytics target of the shortcut framework: every page view ends the visit of the previous page
 * and starts a measured visit of the new one. Describing a page may need the network, so the
 * measuring runs on its own thread, one page view after the other.
 */
@RequiresApi(api = Build.VERSION_CODES.N_MR1)
public class ShortcutTracker implements Tracker {

    /**
     * The tag under which ShortcutMeasurer.measureOnLeave() looks up the last visit.
     */
    private static final String TAG = ".measurements-default";

    private final ShortcutMeasurer measurer;
    private final ContentDescriptionFactory contentDescriptionFactory;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ShortcutTracker(@NonNull ShortcutMeasurer measurer, @NonNull ContentDescriptionFactory contentDescriptionFactory) {
        this.measurer = measurer;
        this.contentDescriptionFactory = contentDescriptionFactory;
    }

    @Override
    public void sendEvent(@NonNull AnalyticsEvent<?> event) {
        if (!event.isPageView()) {
            return;
        }
        executor.execute(() -> Functions.uncheckedException(() -> {
            measurer.measureOnLeave(TAG);
            measurer.measure(new MeasureEvent(event, Measurement.Type.ENTER, contentDescriptionFactory), TAG);
        }, "measure page view"));
    }
}
