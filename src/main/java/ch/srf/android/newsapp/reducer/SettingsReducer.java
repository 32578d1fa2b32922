/*
 * Reads and writes app settings in the database and fills gaps with registered defaults. Each
 * public operation wraps its work in a RequestAdapter, and call delivers the result to the given
 * callback. setSetting stores a value, runs the side effect tied to that setting's name, and then
 * fires "settingChanged", which is the event observeSetting listens for. defaultSettings supplies
 * settings that have no stored row. It also overrides the sort order of stored settings, and in
 * the full listing their role as well. Defaults must be added through addDefaultSetting before a
 * read for them to take part.
 */
package ch.srf.android.newsapp.reducer;

import android.content.Context;

import androidx.annotation.Nullable;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.NetworkUtil;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.persistence.OrmDatabase;
import ch.srf.android.newsapp.util.SettingsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsReducer extends AbstractReducer<SettingsReducer.Resource, OrmDatabase> implements ContextAware {

    /**
     * Set through setContext and needed by isAutoPlayEnabled and by every apply call in
     * setSetting, so it has to be set before those run.
     */
    private Context context;

    /**
     * Keyed by setting name. Adding a second default with the same name replaces the first.
     */
    private Map<String, Setting> defaultSettings = new HashMap<>();

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void addDefaultSetting(Setting setting) {
        defaultSettings.put(setting.getName(), setting);
    }

    /**
     * Autoplay is reported on only when autoplayEnabled is true, the device is not a tablet, and
     * either the Wi-Fi-only setting is off or Wi-Fi is connected. A missing setting counts as
     * false. Example: autoplayEnabled true, Wi-Fi-only true, on mobile data gives false. With
     * Wi-Fi-only false it gives true.
     */
    public void isAutoPlayEnabled(Callback<Boolean> callback) {
        call(new RequestAdapter<>(() -> {
            Setting autoplaySetting = requestSetting("autoplayEnabled");
            Setting autoplayWifiSetting = requestSetting("autoplayWifiEnabled");
            boolean autoplayEnabled = autoplaySetting != null && autoplaySetting.getBoolean();
            boolean autoplayWifiEnabled = autoplayWifiSetting != null && autoplayWifiSetting.getBoolean();
            return autoplayEnabled && !AppUtil.isTablet(context) && (!autoplayWifiEnabled || NetworkUtil.isWifiConnected(context));
        }), callback);
    }

    /**
     * On every "settingChanged" event the setting is reloaded from the database. The callback runs
     * only when no name was given or the loaded setting carries the requested name. The setting is
     * returned so the chained Callback2 passes it on unchanged.
     */
    public void observeSetting(@Nullable String name, Callback<Setting> callback) {
        subscribe("settingChanged", () -> db().getSetting(name), new Callback2<>(setting -> {
            if (name == null || (setting != null && name.equals(setting.getName()))) {
                callback.onSuccess(setting);
            }
            return setting;
        }));
    }

    /**
     * An invalid setting is only logged; nothing is written and the callback is not invoked.
     */
    public void setSetting(Setting setting, Callback<Setting> callback) {
        if (!SettingsUtil.isValid(setting)) {
            LogHelper.log(this, LogHelper.WARN, "invalid setting not saved: {0}", setting);
            return;
        }
        // The first lambda writes the setting and applies its effect. The second reads the stored
        // row back, so the callback gets what was actually persisted.
        call(new RequestAdapter<>(() -> {
            db().updateSetting(setting);
            // Names not listed here are only stored. All push-related names share one apply call,
            // and so do the two tooltip names.
            switch (setting.getName()) {
                case "pushNewsEnabled":
                case "pushNewsBackgroundEnabled":
                case "pushNewsUpdateMorningEnabled":
                case "pushNewsUpdateEnabled":
                case "pushSportEnabled":
                    SettingsUtil.applyPushSettings(getContext());
                    break;
                case "landingPageImagesEnabled":
                    SettingsUtil.applyLandingPageImagesEnabled(getContext());
                    break;
                case "profilerEnabled":
                    SettingsUtil.applyProfilerSetting(getContext());
                    break;
                case "environment":
                    SettingsUtil.applyEnvironmentSetting(getContext());
                    break;
                case "playerBackgroundLegacyEnabled":
                    SettingsUtil.applyPlayerBackgroundLegacyEnabled(getContext());
                    break;
                case "tvpHostOverride":
                    SettingsUtil.applyTvpHostOverrideSetting(getContext());
                    break;
                case "tooltipPushEnabled":
                case "tooltipBookmarkEnabled":
                    SettingsUtil.applyTooltipsEnabled(getContext());
                    break;
                case "crash":
                    SettingsUtil.applyCrashSetting(getContext());
                    break;
                case "landingpageAutoRefresh":
                    SettingsUtil.applyLandingPageAutorefresh(getContext());
                    break;
            }
        }, () -> {
            Setting settingInner = db().getSetting(setting.getName());
            // Fired after the write and read-back, so observers reload the new value.
            fireOnChanged("settingChanged");
            return settingInner;
        }, true), callback);
    }

    /**
     * Resolves to the stored setting, else the registered default, else null when neither exists.
     */
    public void getSetting(final String name, Callback<Setting> callback) {
        call(new RequestAdapter<>(() -> {
            Set<String> names = new HashSet<>();
            names.add(name);
            List<Setting> result = requestSettings(names);
            if (result != null && result.size() > 0) {
                return requestSettings(names).iterator().next();
            }
            return null;
        }), callback);
    }

    public void getSettings(final Set<String> names, Callback<Collection<Setting>> callback) {
        call(new RequestAdapter<>(() -> requestSettings(names)), callback);
    }

    /**
     * Builds the full list from all stored settings plus any default with no stored row. Sort and
     * role are copied from defaults onto the matching stored settings, and the result is ordered
     * ascending by sort. A stored setting without a default keeps its own sort and role.
     */
    public void getSettings(Callback<Collection<Setting>> callback) {
        call(new RequestAdapter<>(() -> {
            Map<String, Setting> currentSettings = db().getSettings();
            for (Setting defaultSetting : defaultSettings.values()) {
                if (currentSettings.get(defaultSetting.getName()) == null) {
                    currentSettings.put(defaultSetting.getName(), defaultSetting);
                }
                Setting currentSetting = currentSettings.get(defaultSetting.getName());
                if (currentSetting != null) {
                    currentSetting.setSort(defaultSetting.getSort());
                    currentSetting.setRole(defaultSetting.getRole());
                }
            }
            List<Setting> result = new ArrayList<>(currentSettings.values());
            Collections.sort(result, new SettingComparator());
            return result;
        }), callback);
    }

    /**
     * Single-name lookup through requestSettings. It yields null when the name has neither a
     * stored value nor a default.
     */
    private Setting requestSetting(final String name) {
        Set<String> names = new HashSet<>();
        names.add(name);
        List<Setting> settings = requestSettings(names);
        Iterator<Setting> iterator = settings.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * For each name it takes the stored setting, else the default. A stored setting takes only the
     * default's sort, not its role. Names with neither are dropped, so the list can be shorter
     * than names, and its order follows the set's iteration order.
     */
    private List<Setting> requestSettings(Set<String> names) {
        List<Setting> result = new ArrayList<>(names.size());
        Map<String, Setting> settings = db().getSettings(names);
        for (String name : names) {
            Setting defaultSetting = defaultSettings.get(name);
            Setting currentSetting = settings.get(name);
            if (currentSetting == null) {
                currentSetting = defaultSetting;
            } else {
                if (defaultSetting != null) {
                    currentSetting.setSort(defaultSetting.getSort());
                }
            }
            if (currentSetting != null) {
                result.add(currentSetting);
            }
        }
        return result;
    }

    /**
     * Declares no endpoints; it only fills the resource type parameter of the base reducer.
     */
    public interface Resource {}

    /**
     * Orders by sort ascending. Example: sorts 3 and 10 give 3 - 10 = -7, so 3 comes first.
     */
    class SettingComparator implements Comparator<Setting> {

        @Override
        public int compare(Setting lhs, Setting rhs) {
            return lhs.getSort() - rhs.getSort();
        }
    }
}
