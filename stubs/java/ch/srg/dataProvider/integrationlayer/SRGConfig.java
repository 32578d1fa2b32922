/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: which integration layer (media data) host a business unit uses. Written from its
 * callers in this project.
 */
package ch.srg.dataProvider.integrationlayer;

import androidx.annotation.NonNull;

/**
 * The business unit and the integration layer host its media data comes from.
 */
public class SRGConfig {

    public enum IlHost {
        PROD("il.broadcaster.example"),
        STAGE("il-stage.broadcaster.example"),
        TEST("il-test.broadcaster.example");

        @NonNull
        private final String hostName;

        IlHost(@NonNull String hostName) {
            this.hostName = hostName;
        }

        @NonNull
        public String getHostName() {
            return hostName;
        }
    }

    @NonNull
    private final IlHost ilHost;
    @NonNull
    private final String businessUnit;

    public SRGConfig(@NonNull IlHost ilHost, @NonNull String businessUnit) {
        this.ilHost = ilHost;
        this.businessUnit = businessUnit;
    }

    @NonNull
    public IlHost getIlHost() {
        return ilHost;
    }
}
