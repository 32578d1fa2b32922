/*
 * Sets up the process-wide comScore Analytics singleton and sends comScore page views built from a
 * title and navigation levels. The constructor configures comScore only if no earlier code has
 * done so, using the application name, the package version and the distributor as persistent
 * labels. Whether or not that setup runs, the constructor always registers a new ComScoreStreaming
 * listener with the shared letterbox controller repository, and enableStreamtracking switches it
 * on for one controller. The package-private static foreground methods forward app visibility
 * changes to comScore.
 */
package ch.srg.analytics.comscore;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.analytics.AnalyticsConfig;
import ch.srg.analytics.HiddenEventLabels;
import ch.srg.analytics.R;
import ch.srg.analytics.utils.SRGPageId;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;

import java.util.HashMap;
import java.util.Map;

public final class ComscoreDelegate {

    private boolean debugMode;
    private AnalyticsConfig config;
    private ComscoreActivityTracker comscoreActivityTracker;

    private ComScoreStreaming comScoreStreaming;

    public ComscoreDelegate(Context context, AnalyticsConfig config, boolean debugMode) {
        this.debugMode = debugMode;
        this.config = config;
        // comScore is a singleton, so only the first delegate configures the publisher client and
        // labels; later instances keep whatever configuration is already in place.
        if (!Analytics.isInitialized()) {
            Map<String, String> persistentLabels = new HashMap<>();
            if (!TextUtils.isEmpty(config.getApplicationNameNotLocalized())) {
                persistentLabels.put(ComscoreLabel.NS_AP_AN.label, config.getApplicationNameNotLocalized());
            }
            // If the package lookup fails, the version label is left out and construction goes on.
            try {
                persistentLabels.put(ComscoreLabel.MP_V.label,
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            persistentLabels.put(ComscoreLabel.MP_BRAND.label, config.getBuDistributor());
            Log.d("SRGAnalytics", "comScore Persistent labels: " + persistentLabels);
            PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
                    .publisherId(context.getString(R.string.comscore_customer_c2))
                    .persistentLabels(persistentLabels)
                    .secureTransmission(true)
                    .httpRedirectCaching(false)
                    .build();
            Analytics.getConfiguration().addClient(publisherConfiguration);
            Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20501);
            Analytics.setLogLevel(debugMode ? 30003 : 30001);
            if (debugMode) {
                Analytics.getConfiguration().enableImplementationValidationMode();
            }
        } else {
            Log.d("SRGAnalytics", "Comscore already initialized");
        }
        // A streaming listener is created and registered for every delegate, even when comScore
        // was already initialized.
        comScoreStreaming = new ComScoreStreaming(debugMode);
        SRGLetterboxDependencies.getInstance().getSrgLetterboxControllerRepository().addListener(comScoreStreaming);
    }

    public void sendPageView(String title, @Nullable Map<String, String> labels, String... navigationLevels) {
        // In debug mode an empty title fails fast; otherwise it falls back to "untitled".
        if (debugMode && TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("No title for page view");
        }
        if (TextUtils.isEmpty(title)) {
            title = "untitled";
        } else {
            title = SRGPageId.normalizeTitle(title);
        }
        HashMap<String, String> labelsMap = new HashMap<>();
        labelsMap.put(ComscoreLabel.PAGE_TITLE.label, title);
        String pageId = SRGPageId.normalize(title);
        fillLevel(labelsMap, navigationLevels);
        String category = SRGPageId.getCategory(navigationLevels).toString();
        labelsMap.put(ComscoreLabel.PAGE_CATEGORY.label, category);
        // The page name joins the category and the normalized title id with a dot.
        labelsMap.put(ComscoreLabel.PAGE_NAME.label, category + "." + pageId);
        // Caller labels are merged last, so they override the computed title, category, name and
        // level labels when keys match.
        if (labels != null) {
            labelsMap.putAll(labels);
        }

        Analytics.notifyViewEvent(labelsMap);
        Log.d("SRGAnalytics", "comScore trackPageView: " + labelsMap);
    }

    public void sendHiddenEvent(String label, @Nullable HiddenEventLabels labels) {
    }

    public void enableStreamtracking(@NonNull SRGLetterboxController controller) {
        comScoreStreaming.enableAnalytics(true, controller);
    }

    public void registerApplication(Application application) {
        // Any previous tracker is unregistered first, so a second call does not double the
        // lifecycle callbacks.
        if (comscoreActivityTracker != null) {
            application.unregisterActivityLifecycleCallbacks(comscoreActivityTracker);
        }
        comscoreActivityTracker = new ComscoreActivityTracker();
        application.registerActivityLifecycleCallbacks(comscoreActivityTracker);
    }

    static void onEnterForeground() {
        Analytics.notifyEnterForeground();
    }

    static void onExitForeground() {
        Analytics.notifyExitForeground();
    }

    /**
     * With no levels, only level 1 is set, to "app". Otherwise the counter advances for every
     * level, including empty ones, so positions keep their gaps. For example, with {"news", x,
     * "sport"}, where x normalizes to empty, the result is level 1 = news and level 3 = sport.
     */
    private void fillLevel(@NonNull HashMap<String, String> labelMap, @NonNull String[] navigationLevels) {
        if (navigationLevels.length == 0) {
            labelMap.put(ComscoreLabel.PAGE_LEVEL_PREFIX.label + "1", "app");
            return;
        }

        // Levels are numbered by position; empty levels are skipped
        int levelLabel = 0;
        for (String navigationLevel: navigationLevels) {
            navigationLevel = SRGPageId.normalize(navigationLevel);
            levelLabel++;
            if (TextUtils.isEmpty(navigationLevel)) {
                continue;
            }
            // The first non-empty level past position ten ends the loop, so at most ten level
            // labels are written.
            if (levelLabel <= 10) {
                labelMap.put(ComscoreLabel.PAGE_LEVEL_PREFIX.label + levelLabel, navigationLevel);
            } else {
                break;
            }
        }
    }
}
