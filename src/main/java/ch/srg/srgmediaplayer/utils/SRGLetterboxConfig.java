package ch.srg.srgmediaplayer.utils;

/**
 * Name and version of this player library, as analytics report them.
 */
public final class SRGLetterboxConfig {

    private static final String NAME = "Letterbox";
    private static final String VERSION = "3.12.0";

    private SRGLetterboxConfig() {
    }

    public static String getName() {
        return NAME;
    }

    public static String getVersion() {
        return VERSION;
    }
}
