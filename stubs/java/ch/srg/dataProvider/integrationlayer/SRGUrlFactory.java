/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: the base URLs of its services. Written from its callers in this project.
 */
package ch.srg.dataProvider.integrationlayer;

import androidx.annotation.NonNull;

/**
 * Base URLs (ending with a slash, as Retrofit wants them) of the media data services. The host is
 * read from the config on each call, so a config whose host changes is followed.
 */
public class SRGUrlFactory {

    private static final String PERFORMANCE_HOST = "monitoring.broadcaster.example";

    @NonNull
    private final SRGConfig config;

    public SRGUrlFactory(@NonNull SRGConfig config) {
        this.config = config;
    }

    /**
     * Media compositions.
     */
    @NonNull
    public String getIlUrl() {
        return "https://" + config.getIlHost().getHostName() + "/il/";
    }

    /**
     * Stream tokens.
     */
    @NonNull
    public String getTokenUrl() {
        return "https://" + config.getIlHost().getHostName() + "/";
    }

    /**
     * Player performance reports.
     */
    @NonNull
    public String getPerformanceUrl() {
        return "https://" + PERFORMANCE_HOST + "/";
    }
}
