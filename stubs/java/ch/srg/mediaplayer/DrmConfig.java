/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer), which no
 * registry serves: the DRM licence settings of a stream. Written from its callers in this project.
 */
package ch.srg.mediaplayer;

import androidx.annotation.NonNull;

/**
 * Where the engine asks for the licence of a protected stream.
 */
public class DrmConfig {

    @NonNull
    private final String licenceUrl;

    public DrmConfig(@NonNull String licenceUrl) {
        this.licenceUrl = licenceUrl;
    }

    @NonNull
    public String getLicenceUrl() {
        return licenceUrl;
    }
}
