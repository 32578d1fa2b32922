/*
 * Holds one media item's startup performance measurement as plain public fields: device and
 * network context, an optional result for each loading phase, an overall duration, and the raw
 * phase start timestamps. Each phase result extends a shared base of URL, duration and error
 * message, so the phases are recorded the same way. A phase's result stays null when that phase
 * never ran. The timestamps are kept apart from the reported values and are used only to work out
 * durations.
 */
package ch.srg.srgmediaplayer.srganalytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PerformanceReport {

    /**
     * Wall-clock start stamps in epoch milliseconds, one per phase; a value of 0 means that phase
     * has not been started for this report.
     */
    public static class ClockTimes {
        public long playerStartTime;
        public long playTime;
        public long ilTime;
        public long tokenTime;

        @Override
        public String toString() {
            return "ClockTimes{" +
                    ", playTime=" + playTime +
                    ", playerStartTime=" + playerStartTime +
                    ", ilTime=" + ilTime +
                    ", tokenTime=" + tokenTime +
                    '}';
        }
    }

    /**
     * Common outcome of one phase: duration is the milliseconds from the phase's start to its
     * outcome, and errorMessage is null on success.
     */
    public static class BaseResult {
        public String url;
        public int duration;
        @Nullable
        public String errorMessage;
    }

    /**
     * Format number of the report, fixed for every instance.
     */
    public final int version = 1;

    public String player;
    public String device;
    public String referer;
    public String browser;
    public String networkType;
    public String clientTime;
    public String screenType;
    public String urn;

    /**
     * Each phase result is null until its phase starts, so a report for a flow that stopped early
     * carries only the phases it reached.
     */
    @Nullable
    public IlResult ilResult;
    @Nullable
    public TokenResult tokenResult;
    @Nullable
    public DrmResult drmResult;
    @Nullable
    public PlayerResult playerResult;
    /**
     * Total milliseconds from the play request to the report being finalized; stays 0 when no play
     * start time was recorded.
     */
    public int duration;
    public String environment;
    /**
     * Marked transient so that serialization that honors the modifier leaves the raw timestamps
     * out of the report.
     */
    @NonNull
    public transient ClockTimes startTimes = new ClockTimes();

    @Override
    public String toString() {
        return "PerformanceReport{" +
                "player='" + player + '\'' +
                ", device='" + device + '\'' +
                ", referer='" + referer + '\'' +
                ", browser='" + browser + '\'' +
                ", networkType='" + networkType + '\'' +
                ", clientTime='" + clientTime + '\'' +
                ", screenType='" + screenType + '\'' +
                ", urn='" + urn + '\'' +
                ", ilResult=" + ilResult +
                ", tokenResult=" + tokenResult +
                ", drmResult=" + drmResult +
                ", playerResult=" + playerResult +
                ", duration=" + duration +
                ", environment='" + environment + '\'' +
                ", version=" + version +
                ", startTimes=" + startTimes +
                '}';
    }

    public static class PlayerResult extends BaseResult {
        @Override
        public String toString() {
            return "PlayerResult{" +
                    "duration=" + duration +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * The offline flag is either true or null, so a non-offline licence request is left out rather
     * than sent as false.
     */
    public static class DrmResult extends BaseResult {
        @Nullable
        public Integer httpStatusCode;

        @Nullable
        public Boolean offline;

        @Override
        public String toString() {
            return "DrmResult{" +
                    "duration=" + duration +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", url='" + url + '\'' +
                    ", httpStatusCode=" + httpStatusCode +
                    ", offline=" + offline +
                    '}';
        }
    }

    public static class TokenResult extends BaseResult {
        @Nullable
        public Integer httpStatusCode;

        @Override
        public String toString() {
            return "TokenResult{" +
                    "duration=" + duration +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", url='" + url + '\'' +
                    ", httpStatusCode=" + httpStatusCode +
                    '}';
        }
    }

    /**
     * When the request is blocked, blockReason is also copied into errorMessage, so both fields
     * carry the same text.
     */
    public static class IlResult extends BaseResult {
        @Nullable
        public String blockReason;

        @Nullable
        public String varnish;

        @Nullable
        public Boolean playableAbroad;

        @Nullable
        public Boolean noPlayableResourceFound;

        @Nullable
        public Integer httpStatusCode;

        @Override
        public String toString() {
            return "IlResult{" +
                    "duration=" + duration +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", url='" + url + '\'' +
                    ", blockReason='" + blockReason + '\'' +
                    ", varnish='" + varnish + '\'' +
                    ", playableAbroad=" + playableAbroad +
                    ", noPlayableResourceFound=" + noPlayableResourceFound +
                    ", httpStatusCode=" + httpStatusCode +
                    '}';
        }
    }
}
