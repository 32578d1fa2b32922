package ch.srg.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What identifies the application to the analytics services: the business unit that distributes
 * it and the virtual site it is measured under.
 */
public class AnalyticsConfig {

    private final String buDistributor;
    private final String virtualSite;

    public AnalyticsConfig(@NonNull String buDistributor, @Nullable String virtualSite) {
        this.buDistributor = buDistributor;
        this.virtualSite = virtualSite;
    }

    public String getBuDistributor() {
        return buDistributor;
    }

    public String getVirtualSite() {
        return virtualSite;
    }

    /**
     * The application's name for measurement, the same in every language: its virtual site.
     */
    public String getApplicationNameNotLocalized() {
        return virtualSite;
    }

    @NonNull
    @Override
    public String toString() {
        return "AnalyticsConfig{buDistributor=" + buDistributor + ", virtualSite=" + virtualSite + "}";
    }
}
