/*
 * Builds one performance report per media identifier from playback lifecycle callbacks and sends
 * each report once its flow ends. A start callback stamps the time and sets up a fresh result for
 * its phase, and the matching outcome callback fills that result and turns the stamp into a
 * duration. Blocked, not-found and error outcomes, as well as playback starting, finalize the
 * report. Finalizing removes the report from the map, computes its total duration, notifies the
 * listener and sends it through the service. If sending fails, the report goes to the local
 * reporter. An outcome with no matching start only logs a warning.
 */
package ch.srg.srgmediaplayer.srganalytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.mediaplayer.DrmConfig;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.DateFormatter;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;
import ch.srg.srgmediaplayer.srganalytics.local.LocalPerformanceReporter;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PerformanceReporter {
    private static final String TAG = "PerfReporter";
    
    private final String player;
    private final String device;
    /**
     * Never assigned anywhere else, so the referer is null in every report.
     */
    private final String referer = null;
    private final String browser;

    private DateFormatter dateFormatter;
    private ConnectivityManager connectivityManager;
    private PerformanceReportService performanceReportService;
    /**
     * In-progress reports keyed by media identifier: getReport adds them and finalize removes
     * them, so a later callback for the same identifier begins a new report.
     */
    private HashMap<String, PerformanceReport> reportMap = new HashMap<>();
    private Listener listener;
    private LocalPerformanceReporter localPerformanceReporter;

    public PerformanceReporter(Context context, PerformanceReportService performanceReportService) {
        this.dateFormatter = new DateFormatter(context, 12);
        this.performanceReportService = performanceReportService;
        this.localPerformanceReporter = new LocalPerformanceReporter(context, performanceReportService);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fixed player identifier copied into every report.
        this.player = "Letterbox/android/3.12.0";
        // Built from build properties, so a device reads as manufacturer, space, model, then the
        // OS release in parentheses.
        this.device = Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")";
        // The browser field carries the host application's package name.
        this.browser = context.getApplicationInfo().packageName;
    }

    @NonNull
    private PerformanceReport getReport(String urn) {
        PerformanceReport report = reportMap.get(urn);
        if (report == null) {
            report = createNewReport(urn);
        }
        return report;
    }

    @NonNull
    private PerformanceReport createNewReport(String urn) {
        PerformanceReport phoneReport = new PerformanceReport();
        phoneReport.player = player;
        phoneReport.device = device;
        phoneReport.referer = referer;
        phoneReport.browser = browser;
        phoneReport.screenType = "local";
        phoneReport.networkType = getNetworkType();
        // Client time and network type are captured once, when the first callback for the
        // identifier creates the report.
        phoneReport.clientTime = dateFormatter.format(now());
        // Environment follows the shared debug flag: debug mode reports preprod, otherwise prod.
        phoneReport.environment = (SRGLetterboxDependencies.getInstance().getDebugMode() ? "preprod" : "prod");
        phoneReport.urn = urn;

        reportMap.put(urn, phoneReport);
        return phoneReport;
    }

    @Nullable
    private String getNetworkType() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "none";
        }
        final int networkType = networkInfo.getType();
        String networkTypeString;
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            networkTypeString = "wifi";
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            int subType = networkInfo.getSubtype();
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkTypeString = "cellular (2g)";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeString = "cellular (3g)";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkTypeString = "cellular (4g)";
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    networkTypeString = "cellular";
                    break;
            }
        } else {
            networkTypeString = null;
        }
        return networkTypeString;
    }

    public void onPlay(@NonNull String mediaIdentifier, @Nullable SRGLetterboxController.PlaybackSettings playbackSettings) {
        PerformanceReport report = getReport(mediaIdentifier);
        // The play time marks the overall start, and finalize measures the total duration from it.
        report.startTimes.playTime = now();

        // Handle extra content settings
        if (playbackSettings != null) {
            // The screen type replaces the default "local" only when the settings hold a String
            // under this key; other types are ignored.
            Object performanceReportScreenType = playbackSettings.get(R.id.performance_report_screen_type);
            if (performanceReportScreenType instanceof String) {
                report.screenType = (String) performanceReportScreenType;
            }
        }
    }

    public void onIlStart(@NonNull String mediaIdentifier) {
        PerformanceReport report = getReport(mediaIdentifier);
        report.startTimes.ilTime = now();
        // A new result is created on every start, so a repeated start discards the earlier
        // outcome.
        report.ilResult = new PerformanceReport.IlResult();
    }

    /**
     * Success records the timing but does not finalize, because the token and player phases still
     * follow.
     */
    public void onIlSuccess(@NonNull String mediaIdentifier, @NonNull String url, @Nullable Boolean playableAbroad, Integer httpStatusCode, String varnish) {
        PerformanceReport report = getReport(mediaIdentifier);
        if (report.ilResult != null) {
            report.ilResult.errorMessage = null;
            report.ilResult.url = url;
            report.ilResult.httpStatusCode = httpStatusCode;
            report.ilResult.playableAbroad = playableAbroad;
            report.ilResult.varnish = varnish;
            computeDuration(report.startTimes.ilTime, report.ilResult);
        } else {
            reportFail("Missing onIlStart call", mediaIdentifier);
        }
    }

	public void onIlBlocked(@NonNull String mediaIdentifier, @NonNull String url, @Nullable String blockReason, @Nullable Boolean playableAbroad, @Nullable String varnish, Integer httpStatusCode) {
        PerformanceReport report = getReport(mediaIdentifier);
        if (report.ilResult != null) {
            report.ilResult.url = url;
            report.ilResult.httpStatusCode = httpStatusCode;
            report.ilResult.blockReason = blockReason;
            report.ilResult.playableAbroad = playableAbroad;
            report.ilResult.varnish = varnish;
            // The block reason doubles as the error message, and the report is sent at once
            // because playback cannot go on.
            report.ilResult.errorMessage = blockReason;

            computeDuration(report.startTimes.ilTime, report.ilResult);
            finalize(mediaIdentifier);
        } else {
            reportFail("Missing onIlStart call", mediaIdentifier);
        }
    }

    public void onIlResourceNotFound(@NonNull String mediaIdentifier, @NonNull String url, @Nullable Boolean playableAbroad, Integer httpStatusCode) {
        PerformanceReport report = getReport(mediaIdentifier);
        if (report.ilResult != null) {
            report.ilResult.url = url;
            // No playable resource ends the flow, so the report is finalized right after the
            // duration is taken.
            report.ilResult.noPlayableResourceFound = true;
            report.ilResult.playableAbroad = playableAbroad;
            report.ilResult.httpStatusCode = httpStatusCode;
            report.ilResult.errorMessage = "No streaming in resource";
            computeDuration(report.startTimes.ilTime, report.ilResult);

            finalize(mediaIdentifier);
        } else {
            reportFail("Missing onIlStart call", mediaIdentifier);
        }
    }

    public void onIlError(@NonNull String mediaIdentifier, @NonNull String url, Integer httpStatusCode, @Nullable String errorMessage, @Nullable Boolean playableAbroad, @Nullable String varnish) {
        PerformanceReport report = getReport(mediaIdentifier);
        // Without a started IL phase this returns with no warning, and the report stays in the
        // map.
        if (report.ilResult != null) {
            report.ilResult.url = url;
            report.ilResult.errorMessage = errorMessage;
            report.ilResult.httpStatusCode = httpStatusCode;
            report.ilResult.playableAbroad = playableAbroad;
            report.ilResult.varnish = varnish;

            computeDuration(report.startTimes.ilTime, report.ilResult);
            finalize(mediaIdentifier);
        }
    }

    public void onTokenStart(@NonNull String mediaIdentifier) {
        PerformanceReport report = getReport(mediaIdentifier);
        report.tokenResult = new PerformanceReport.TokenResult();
        // The result is created before the stamp is taken, unlike the IL phase; both happen in the
        // same call, so durations are not affected.
        report.startTimes.tokenTime = now();
    }

    public void onTokenSuccess(@NonNull String mediaIdentifier, @NonNull String url, Integer httpStatusCode) {
        PerformanceReport report = getReport(mediaIdentifier);
        if (report.tokenResult != null) {
            report.tokenResult.url = url;
            report.tokenResult.httpStatusCode = httpStatusCode;
            report.tokenResult.errorMessage = null;
            computeDuration(report.startTimes.tokenTime, report.tokenResult);
        } else {
            reportFail("Missing onTokenStart call", mediaIdentifier);
        }

    }

    public void onTokenError(@NonNull String mediaIdentifier, @NonNull String url, @Nullable String errorMessage, Integer httpStatusCode) {
        PerformanceReport report = getReport(mediaIdentifier);
        if (report.tokenResult != null) {
            report.tokenResult.url = url;
            report.tokenResult.errorMessage = errorMessage;
            report.tokenResult.httpStatusCode = httpStatusCode;
            computeDuration(report.startTimes.tokenTime, report.tokenResult);

            finalize(mediaIdentifier);
        } else {
            reportFail("Missing onTokenStart call", mediaIdentifier);
        }
    }

    /**
     * Reaching playback is the normal end of the flow, so the report is sent as it stands.
     */
    public void onPlaybackStarted(@NonNull String mediaIdentifier) {
        finalize(mediaIdentifier);
    }

    public void onPlayerStart(@NonNull String mediaIdentifier, @NonNull String url, @Nullable String contentProtectionLicenseUrl) {
        PerformanceReport report = getReport(mediaIdentifier);
        report.startTimes.playerStartTime = now();

        report.playerResult = new PerformanceReport.PlayerResult();
        report.playerResult.url = url;


        // A DRM result is created only when a licence URL is given; onDrmLoaded or onDrmError
        // later replace it with a complete one.
        if (contentProtectionLicenseUrl != null) {
            report.drmResult = new PerformanceReport.DrmResult();
            report.drmResult.url = contentProtectionLicenseUrl;
        }
    }

    public void onPlayerSuccess(@NonNull String mediaIdentifier) {
        PerformanceReport report = getReport(mediaIdentifier);
        if (report.playerResult != null) {
            report.playerResult.errorMessage = null;
            computeDuration(report.startTimes.playerStartTime, report.playerResult);
        } else {
            reportFail("Missing onPlayerStart call", mediaIdentifier);
        }
    }

    public void onPlayerError(@NonNull String mediaIdentifier, @NonNull SRGMediaPlayerException error) {
        PerformanceReport report = getReport(mediaIdentifier);
        if (report.playerResult != null) {
            report.playerResult.errorMessage = error.getMessage();
            computeDuration(report.startTimes.playerStartTime, report.playerResult);
            finalize(mediaIdentifier);
        } else {
            reportFail("Missing onPlayerStart call", mediaIdentifier);
        }
    }

    private void reportFail(String reason, String mediaIdentifier) {
        Log.w(TAG, mediaIdentifier +" : " + reason);
    }

    /**
     * The duration comes from the caller, not from a stored stamp, and any earlier DRM result is
     * replaced whole.
     */
    public void onDrmLoaded(@NonNull String mediaIdentifier, int duration, String url, boolean offline) {
        PerformanceReport report = getReport(mediaIdentifier);
        report.drmResult = new PerformanceReport.DrmResult();
        report.drmResult.url = url;
        report.drmResult.duration = duration;
        report.drmResult.offline = offline ? true : null;
    }

    /**
     * The error text is the throwable's message, which can be null; offline is left unset.
     */
    public void onDrmError(@NonNull String mediaIdentifier, Integer httpStatusCode, @NonNull Throwable errorMessage, int duration, String url) {
        PerformanceReport report = getReport(mediaIdentifier);
        report.drmResult = new PerformanceReport.DrmResult();
        report.drmResult.url = url;
        report.drmResult.errorMessage = errorMessage.getMessage();
        report.drmResult.httpStatusCode = httpStatusCode;
        report.drmResult.duration = duration;
    }

    public void onMediaIdentifierRenamed(String oldMediaIdentifier, String newMediaIdentifier) {
        // Equal identifiers, or an old identifier with no report, leave the map unchanged; any
        // report already stored under the new identifier is overwritten.
        if (!TextUtils.equals(oldMediaIdentifier, newMediaIdentifier)) {
            PerformanceReport report = reportMap.get(oldMediaIdentifier);
            if (report != null) {
                reportMap.put(newMediaIdentifier, report);
                reportMap.remove(oldMediaIdentifier);
            }
        }
    }

    public void onPlayerReady(SRGMediaPlayerController mediaPlayerController, String mediaIdentifier) {
        // The key check makes a second call after finalize a no-op instead of creating and sending
        // an empty report.
        if (reportMap.containsKey(mediaIdentifier)) {
            DrmConfig drmConfig = mediaPlayerController != null ? mediaPlayerController.getDrmConfig() : null;
            if (drmConfig != null) {
                // The DRM details and player success must be recorded before onPlaybackStarted,
                // because finalizing removes the report and sends it as it stands.
                onDrmLoaded(mediaIdentifier, mediaPlayerController.getDrmRequestDuration(), drmConfig.getLicenceUrl(), mediaPlayerController.isDrmRequestOffline());
            }
            onPlayerSuccess(mediaIdentifier);
            onPlaybackStarted(mediaIdentifier);
        }
    }

    private void finalize(@NonNull String mediaIdentifier) {
        // Removing first means later callbacks for this identifier start a new report and cannot
        // change the one being sent.
        final PerformanceReport report = reportMap.remove(mediaIdentifier);
        if (report == null) {
            return; //shouldn't happen
        }
        if (report.startTimes.playTime != 0) {
            // For example, a play time of 1000 finalized at 3500 gives a total duration of 2500
            // ms.
            report.duration = computeDuration(report.startTimes.playTime);
        }

        Log.v(TAG, "Sending " + report);
        if(listener != null) {
            Log.v(TAG, "Call Listener " + listener);
            // The listener gets the same object that is then sent, before the network call is
            // enqueued.
            listener.onPerformanceReportFinalized(report);
        }
        Call<Void> performance = performanceReportService.sendPerformance(report);
        // The call runs asynchronously; a response of any HTTP status counts as delivered, and
        // only a transport failure reaches onFailure.
        performance.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                // Nothing to do
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Log.d(TAG, "onFailure ", t);
                // On failure the report goes to the local reporter, and connectivity listening is
                // started if it is needed.
                localPerformanceReporter.store(report);
                SRGLetterboxDependencies.startListenNetworkConnectivityIfNecessary();
            }
        });
    }

    public void setListener(@Nullable Listener listener) {
        // Passing null removes the listener, and later finalizations are then only sent.
        this.listener = listener;
    }

    @NonNull
    public LocalPerformanceReporter getLocalPerformanceReporter() {
        return localPerformanceReporter;
    }


    // region Helpers

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Writes the elapsed time into the result; for example, a start of 10000 measured at 10450
     * stores 450.
     */
    private static void computeDuration(long playerStartTime, PerformanceReport.BaseResult baseResult) {
        int now = computeDuration(playerStartTime);
        baseResult.duration = now;
    }

    private static int computeDuration(long playerStartTime) {
        // The millisecond difference is narrowed to int, which holds spans of up to about 24.8
        // days.
        return (int) (now() - playerStartTime);
    }


    /**
     * Notified on the calling thread each time a report is finalized, before it is sent.
     */
    public interface Listener {
        void onPerformanceReportFinalized(@NonNull PerformanceReport performanceReport);
    }
}
