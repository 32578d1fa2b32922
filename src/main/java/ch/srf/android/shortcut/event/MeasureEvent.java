/*
 * Pairs a source analytics event with a measurement type and resolves its content description
 * once, in the constructor, through the supplied factory. Shortcuts read the stored description
 * instead of asking the factory again.
 */
package ch.srf.android.shortcut.event;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.analytics.content.ContentDescription;
import ch.srf.android.analytics.content.ContentDescriptionFactory;
import ch.srf.android.shortcut.entity.Measurement;

/**
 * internal analytics event that will be passed to and handled by shortcuts.
 */
@RequiresApi(api = Build.VERSION_CODES.N_MR1)
public class MeasureEvent {

    private AnalyticsEvent<?> source;
    private Measurement.Type type;
    private ContentDescription contentDescription;
    private ContentDescriptionFactory factory;

    public MeasureEvent(@NonNull AnalyticsEvent<?> source, @NonNull Measurement.Type type, @NonNull ContentDescriptionFactory contentDescriptionFactory) {
        this.source = source;
        this.type = type;
        this.factory = contentDescriptionFactory;
        // This runs eagerly, so building the event can cost a blocking network call when the
        // factory is ArticleRubricContentDescriptionFactory. The result may be null, which is why
        // the getter is nullable.
        this.contentDescription = this.factory.createContentDescription(this.source);
    }

    @Nullable
    public AnalyticsEvent<?> getSource() {
        return source;
    }

    @NonNull
    public Measurement.Type getType() {
        return type;
    }

    @Nullable
    public ContentDescription getContentDescription() {
        return contentDescription;
    }

}
