/*
 * Schema for media links: a required urn, type and stand-alone flag, plus optional timing, aspect
 * ratio and position, each read from query text and converted to the getter's return type.
 */
package ch.srf.android.deeplink.schema;

import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.deeplink.schema.annotation.Required;

public interface Media extends Deeplink {
    String HOST = "media";

    @Required @NonNull
    String getUrn();
    void setUrn(@NonNull String value);

    @Required @NonNull
    String getType();
    void setType(@NonNull String value);

    /**
     * Read with Boolean.parseBoolean, so a value of 1 or yes gives false.
     */
    @Required @NonNull
    Boolean isStandAlone();
    void setStandAlone(@NonNull Boolean value);

    @Nullable
    Double getStartTime();
    void setStartTime(@Nullable Long value);

    @Nullable
    Long getTimeIn();
    void setTimeIn(@Nullable Long value);

    @Nullable
    Long getTimeOut();
    void setTimeOut(@Nullable Long value);

    /**
     * Written as, for example, 16_9; the underscore becomes a colon before parsing.
     */
    @Nullable
    Rational getAspectRatio();
    void setAspectRatio(@Nullable Rational value);

    @Nullable
    Long getPosition();
}
