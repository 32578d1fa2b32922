/*
 * Maps channel ids and display names to three fixed channel constants, with UNKNOWN (null id and
 * name) as the result whenever a lookup finds no match.
 */
package ch.srf.android.media.entity;

public enum SrfTvChannel {
    SRF_1("srf-1", "SRF 1"),
    SRF_2("srf-2", "SRF zwei"),
    SRF_INFO("srf-info", "SRF info"),
    UNKNOWN(null, null)
    ;

    private String id;
    private String prettyName;

    SrfTvChannel(String id, String prettyName) {
        this.id = id;
        this.prettyName = prettyName;
    }

    public String getId() {
        return id;
    }

    public String getPrettyName() {
        return prettyName;
    }

    /**
     * Calls equals on each known constant's id, so a null or unrecognised id yields UNKNOWN
     * instead of throwing; UNKNOWN is never compared because its own id is null.
     */
    public static SrfTvChannel fromId(String id) {
        if (SRF_1.id.equals(id)) {
            return SRF_1;
        }
        if (SRF_2.id.equals(id)) {
            return SRF_2;
        }
        if (SRF_INFO.id.equals(id)) {
            return SRF_INFO;
        }
        return UNKNOWN;
    }

    /**
     * Same lookup as fromId but matched against display names, exactly and case-sensitively, so
     * "SRF Zwei" returns UNKNOWN.
     */
    public static SrfTvChannel fromPrettyName(String name) {
        if (SRF_1.prettyName.equals(name)) {
            return SRF_1;
        }
        if (SRF_2.prettyName.equals(name)) {
            return SRF_2;
        }
        if (SRF_INFO.prettyName.equals(name)) {
            return SRF_INFO;
        }
        return UNKNOWN;
    }
}
