package ch.srg.analytics;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.analytics.comscore.ComscoreDelegate;
import ch.srg.analytics.tagcommander.Environment;
import ch.srg.analytics.tagcommander.TagCommanderConfig;
import ch.srg.analytics.tagcommander.TagCommanderDelegate;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import java.util.Map;

/**
 * Entry point of the analytics library: sends page views and hidden events to comScore and/or
 * TagCommander, and measures the Letterbox player's streams.
 */
public class SRGAnalytics {

    @Nullable
    private final ComscoreDelegate comscoreDelegate;
    @Nullable
    private final TagCommanderDelegate tagCommanderDelegate;

    @Nullable
    private SRGLetterboxControllerRepository.Listener playerListener;

    /**
     * @param comscore           whether page views go to comScore
     * @param tagCommanderConfig where hits go to TagCommander, null for none
     * @param userIdProvider     the logged-in user for TagCommander hits
     * @param debugMode          development build: stricter checks, pre-production environment
     */
    public SRGAnalytics(@NonNull Application application, @NonNull AnalyticsConfig config, boolean comscore,
                        @Nullable TagCommanderConfig tagCommanderConfig, @Nullable UserIdProvider userIdProvider, boolean debugMode) {
        comscoreDelegate = comscore ? new ComscoreDelegate(application, config, debugMode) : null;
        tagCommanderDelegate = tagCommanderConfig != null
                ? new TagCommanderDelegate(application, config, tagCommanderConfig, userIdProvider, debugMode ? Environment.preprod : Environment.prod)
                : null;
    }

    public void trackPageView(String title, @Nullable Map<String, String> labels, @Nullable String... levels) {
        String[] navigationLevels = levels != null ? levels : new String[0];
        if (comscoreDelegate != null) {
            comscoreDelegate.sendPageView(title, labels, navigationLevels);
        }
        if (tagCommanderDelegate != null) {
            tagCommanderDelegate.sendPageView(title, labels, navigationLevels);
        }
    }

    public void trackHidden(String name, @Nullable HiddenEventLabels labels) {
        if (comscoreDelegate != null) {
            comscoreDelegate.sendHiddenEvent(name, labels);
        }
        if (tagCommanderDelegate != null) {
            tagCommanderDelegate.sendHiddenEvent(name, labels);
        }
    }

    /**
     * The visitor id TagCommander reports, null without TagCommander.
     */
    @Nullable
    public String getTagCommanderUniqueId() {
        return tagCommanderDelegate != null ? tagCommanderDelegate.getUniqueIdentifier() : null;
    }

    /**
     * Reports the application's foreground and background to comScore, and measures the streams
     * of each Letterbox controller that becomes the main one with TagCommander. (comScore
     * streaming follows the main controller by itself.)
     */
    public void registerApplicationAndPlayerEvents(@NonNull Application application) {
        if (comscoreDelegate != null) {
            comscoreDelegate.registerApplication(application);
        }
        if (tagCommanderDelegate != null && playerListener == null) {
            SRGLetterboxDependencies dependencies = SRGLetterboxDependencies.getInstance();
            if (dependencies == null) {
                Log.w("SRGAnalytics", "Letterbox not initialized, no stream tracking");
                return;
            }
            playerListener = new SRGLetterboxControllerRepository.Listener() {
                @Override
                public void onLetterboxMainControllerChange(SRGLetterboxController lastMainController, SRGLetterboxController controller) {
                    if (controller != null) {
                        tagCommanderDelegate.enableStreamtracking(controller);
                    }
                }
            };
            dependencies.getSrgLetterboxControllerRepository().addListener(playerListener);
        }
    }
}
