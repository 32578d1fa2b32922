/*
 * Sends TagCommander page views, hidden events and streaming data for the app. The constructor
 * creates the TagCommander client from the site and container ids and sets permanent values for
 * the library version, site name, environment and device. Page views and hidden events become flat
 * string maps and go through sendData. sendData adds user fields first, then the event keys, sends
 * everything, and hands each debug listener a copy of the event data. One streaming tracker per
 * controller is created on demand and reused.
 */
package ch.srg.analytics.tagcommander;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.analytics.AnalyticsConfig;
import ch.srg.analytics.HiddenEventLabels;
import ch.srg.analytics.R;
import ch.srg.analytics.UserIdProvider;
import ch.srg.analytics.utils.VolumeManager;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

import com.tagcommander.lib.TCPredefinedVariables;
import com.tagcommander.lib.TagCommander;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class TagCommanderDelegate {

    /**
     * Listeners are held through weak keys, so this set alone does not keep them reachable.
     */
    private final Set<DebugListener> debugListeners = Collections.newSetFromMap(new WeakHashMap<DebugListener, Boolean>());
    /**
     * Keys are held strongly, so each controller and its tracker stay in this map for the
     * delegate's lifetime.
     */
    private final HashMap<SRGLetterboxController, TagCommanderStreaming> tagCommanderStreamingHashMap = new HashMap<>();

    @NonNull
    private final TagCommander tagCommander;
    @NonNull
    private final AnalyticsConfig config;
    @Nullable
    private final UserIdProvider userIdProvider;
    @NonNull
    private final TagCommanderConfig tagCommanderConfig;
    @NonNull
    private final Environment environment;
    private final String deviceType;

    private final VolumeManager volumeManager;

    public TagCommanderDelegate(@NonNull Application application, @NonNull AnalyticsConfig config, @NonNull TagCommanderConfig tagCommanderConfig, @Nullable UserIdProvider userIdProvider, @Nullable Environment environment) {
        // The application name goes into the global predefined variables only when it is
        // non-empty.
        if (!TextUtils.isEmpty(config.getApplicationNameNotLocalized())) {
            //  Put Application Name once
            TCPredefinedVariables.getInstance().addData("#TC_APPLICATION_NAME#", config.getApplicationNameNotLocalized());
        }

        tagCommander = new TagCommander(tagCommanderConfig.getSiteId(), tagCommanderConfig.getContainerId(), application);
        this.config = config;
        this.userIdProvider = userIdProvider;
        this.tagCommanderConfig = tagCommanderConfig;
        // A null environment defaults to preprod.
        this.environment = (environment != null) ? environment : Environment.preprod;
        this.deviceType = application.getString(R.string.analytics_device);
        this.volumeManager = new VolumeManager(application);

        // Permanent values are given to the client once here, apart from the per-send data added
        // in sendData.
        tagCommander.addPermanentData("app_library_version", "3.12.0 2021-03-09 14:56:48");
        tagCommander.addPermanentData("navigation_app_site_name", config.getVirtualSite());
        tagCommander.addPermanentData("navigation_environment", this.environment.toString());
        tagCommander.addPermanentData("navigation_device", this.deviceType);
    }

    public void sendPageView(String title, @Nullable Map<String, String> labels, String... navigationLevels) {
        TCScreenEvent screenEvent = new TCScreenEvent(title, navigationLevels);
        // The distributor is set before the caller labels, so labels with the same key override
        // it, as well as the title, page id and level keys.
        screenEvent.setData("navigation_bu_distributer", config.getBuDistributor());
        if (labels != null) {
            screenEvent.setAll(labels);
        }
        sendData(screenEvent.getData());
    }

    public void sendHiddenEvent(String label, @Nullable HiddenEventLabels hiddenEventLabels) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("event_id", "hidden_event");
        hashMap.put("event_name", label);
        if (hiddenEventLabels != null) {
            hashMap.put("event_type", hiddenEventLabels.type);
            hashMap.put("event_value", hiddenEventLabels.value);
            hashMap.put("event_source", hiddenEventLabels.source);
            if (hiddenEventLabels.extraValues != null) {
                // Extra values are numbered from 1 beside event_value. For example, {"x", "y"}
                // gives event_value_1 = x and event_value_2 = y.
                for (int i = 0; i < hiddenEventLabels.extraValues.length; i++) {
                    hashMap.put("event_value_" + (i + 1), hiddenEventLabels.extraValues[i]);
                }
            }
        }
        sendData(hashMap);
    }

    public void enableStreamtracking(@NonNull SRGLetterboxController controller) {
        // Repeated calls for the same controller reuse its tracker, enable it again and register
        // it as a listener.
        TagCommanderStreaming tagCommanderStreaming = tagCommanderStreamingHashMap.get(controller);
        if (tagCommanderStreaming == null) {
            tagCommanderStreaming = new TagCommanderStreaming(controller, this, volumeManager);
            tagCommanderStreamingHashMap.put(controller, tagCommanderStreaming);
        }
        tagCommanderStreaming.enable(true);
        controller.registerListener(tagCommanderStreaming);
    }

    void sendData(@NonNull Map<String, String> data) {
        // Always send user_* data
        boolean userIsLogged = false;
        // user_id, possibly null, is added only when a provider exists. user_is_logged is always
        // added and is "false" without a provider or with a null id.
        if (userIdProvider != null) {
            String userId = userIdProvider.getUserId();
            tagCommander.addData("user_id", userId);
            userIsLogged = userId != null;
        }
        tagCommander.addData("user_is_logged", String.valueOf(userIsLogged));
        // Event keys are added after the user fields, so an event key such as user_id replaces the
        // computed value.
        for (String key : data.keySet()) {
            tagCommander.addData(key, data.get(key));
        }

        tagCommander.sendData();

        for (DebugListener debugListener : debugListeners) {
            // Each listener gets its own copy holding only the event data, without the user fields
            // or permanent values.
            debugListener.onTagCommanderEvent(new HashMap<>(data));
        }
    }

    public String getUniqueIdentifier() {
        return TCPredefinedVariables.getInstance().getUniqueIdentifier();
    }

    @NonNull
    public Environment getEnvironment() {
        return environment;
    }

    public interface DebugListener {
        /**
         * @param data: TagCommander data send
         */
        void onTagCommanderEvent(Map<String, String> data);
    }
}
