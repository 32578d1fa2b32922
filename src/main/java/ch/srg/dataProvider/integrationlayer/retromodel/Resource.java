package ch.srg.dataProvider.integrationlayer.retromodel;

import java.util.Map;

/**
 * One stream of a chapter.
 */
public class Resource {
    public static final String PROTOCOL_HLS = "HLS";
    public static final String TOKEN_TYPE_AKAMAI = "AKAMAI";
    public static final String QUALITY_HD = "HD";

    private String url;
    /** "SD" or "HD". */
    private String quality;
    /** Streaming protocol, "HLS". */
    private String protocol;
    /** "AKAMAI" when the URL needs a token, "NONE" otherwise. */
    private String tokenType;
    /** Licence URL when the stream is DRM protected. */
    private String drmLicenseUrl;
    /** True when a live stream can be played back in time. */
    public boolean dvr;
    private Map<String, String> analyticsData;

    public String getUrl() {
        return url;
    }

    public String getQuality() {
        return quality;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean isTokenProtected() {
        return TOKEN_TYPE_AKAMAI.equals(tokenType);
    }

    public String getDrmLicenseUrl() {
        return drmLicenseUrl;
    }

    public Map<String, String> getAnalyticsData() {
        return analyticsData;
    }

    @Override
    public String toString() {
        return "Resource{" +
                "url='" + url + '\'' +
                ", quality='" + quality + '\'' +
                ", protocol='" + protocol + '\'' +
                ", tokenType='" + tokenType + '\'' +
                ", dvr=" + dvr +
                '}';
    }
}
