/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: what a list of medias shows of each. Written from its callers in this project.
 */
package ch.srg.dataProvider.integrationlayer.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.retromodel.YouthProtectionColorType;

/**
 * A media as a list or a playlist shows it.
 */
public interface SRGDisplayableMedia {

    @NonNull
    String getUrn();

    @Nullable
    String getTitle();

    @Nullable
    String getLead();

    @Nullable
    String getImageUrl();

    /**
     * Duration in ms.
     */
    long getDuration();

    @Nullable
    YouthProtectionColorType getYouthProtectionColor();

    /**
     * A {@link BlockingReason} name, or null when playable.
     */
    @Nullable
    String getBlockReason();
}
