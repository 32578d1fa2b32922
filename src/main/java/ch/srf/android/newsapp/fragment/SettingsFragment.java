/*
 * Shows the user-visible settings in a list and reports setting changes to analytics. Settings
 * come from the settings reducer, which answers through this fragment's Callback methods.
 * onSuccess drops entries whose role does not fit this device or the dev mode before handing them
 * to the adapter. Between onStart and onStop, a listener on the transient settings publishes a
 * value-change event for each changed named key, plus a separate push event when the combined push
 * state flips.
 */
package ch.srf.android.newsapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.DevMode;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.SettingsAdapter;
import ch.srf.android.newsapp.analytics.SettingValueChanged;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.util.MediaQuery;
import ch.srf.android.newsapp.util.SettingsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingsFragment
        extends AbstractFragment
        implements Callback<Collection<Setting>> {

    private RecyclerView recyclerView;
    private SettingsAdapter adapter;
    /**
     * Boolean values are sent as "1" or "0" and anything else as "0". An event goes out only when
     * the key has an analytics name and its value differs; e.g. a named key going from false to
     * true publishes its name with "1" and "0".
     */
    private SettingsUtil.TransientSettings.OnSettingsChanged onSettingsChanged = (key, oldSettings, newSettings) -> {
        Object newValue = newSettings.get(key);
        Object oldValue = oldSettings.get(key);
        boolean valueChanged = !Objects.equals(newValue, oldValue);
        boolean enabled = newValue instanceof Boolean && (boolean) newValue;
        boolean enabledOld = oldValue instanceof Boolean && (boolean) oldValue;
        String name = SettingsUtil.getTransientSettings().getAnalyticsName(key);
        if (name != null && valueChanged) {
            new SettingValueChanged(new SettingValueChanged.Dto(name, enabled ? "1" : "0", enabledOld ? "1" : "0")).publish(getContext());
        }

        // The push event does not depend on the key: turning off pushNewsEnabled while
        // pushSportEnabled stays true keeps the combined state true and publishes nothing.
        boolean pushEnabled = isPushEnabled(newSettings);
        boolean pushEnabledOld = isPushEnabled(oldSettings);
        if (pushEnabled != pushEnabledOld) {
            new SettingValueChanged(new SettingValueChanged.Dto("push", pushEnabled ? "1" : "0", pushEnabledOld ? "1" : "0")).publish(getContext());
        }
    };

    @Override
    protected View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState, final View reusedView) {
        // A reused view keeps its adapter and fields; in that case the settings are loaded only by
        // onStart.
        if (reusedView != null) {
            return reusedView;
        }
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        recyclerView = view.findViewById(R.id.fragment_settings_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new SettingsAdapter();
        recyclerView.setAdapter(adapter);

        // The reducer answers through onSuccess or onError, and onStart asks again on every start.
        BeanConfig.getSettingsReducer(getActivity()).getSettings(this);
        return view;
    }

    /**
     * True when any of the five push flags is TRUE; a missing key counts as off.
     */
    private boolean isPushEnabled(Map<String, Object> settings) {
        Boolean pushNewsEnabled = (Boolean) settings.get("pushNewsEnabled");
        Boolean pushNewsBackgroundEnabled = (Boolean) settings.get("pushNewsBackgroundEnabled");
        Boolean pushNewsUpdateEnabled = (Boolean) settings.get("pushNewsUpdateEnabled");
        Boolean pushNewsUpdateMorningEnabled = (Boolean) settings.get("pushNewsUpdateMorningEnabled");
        Boolean pushSportEnabled = (Boolean) settings.get("pushSportEnabled");
        return (pushNewsEnabled != null && pushNewsEnabled)
                || (pushNewsBackgroundEnabled != null && pushNewsBackgroundEnabled)
                || (pushNewsUpdateEnabled != null && pushNewsUpdateEnabled)
                || (pushSportEnabled != null && pushSportEnabled)
                || (pushNewsUpdateMorningEnabled != null && pushNewsUpdateMorningEnabled);
    }

    @Override
    public void onSuccess(final Collection<Setting> settings) {
        // Any MediaQuery result other than -1 counts as a tablet.
        boolean tablet = new MediaQuery().from(getActivity()).get() != -1;
        // Removals go to a copy while the loop walks the original, so the iteration is not
        // disturbed. Roles not listed in the switch stay in.
        List<Setting> filteredSettings = new ArrayList<>(settings);
        for (Setting setting : settings) {
            switch (setting.getRole()) {
                case "user":
                    break;
                case "user_dev":
                    // Developer settings are shown only when dev mode is On.
                    if (!DevMode.is(DevMode.On)) {
                        filteredSettings.remove(setting);
                    }
                    break;
                case "user_tablet":
                    if (!tablet) {
                        filteredSettings.remove(setting);
                    }
                    break;
                // On tablets only the two autoplay phone settings are hidden; other phone entries
                // stay.
                case "user_phone":
                    switch (setting.getName()) {
                        case "autoplayEnabled":
                        case "autoplayWifiEnabled":
                            if (tablet) {
                                filteredSettings.remove(setting);
                            }
                            break;
                    }
                    break;
                // System settings are never shown.
                case "system":
                    filteredSettings.remove(setting);
                    break;
            }
        }
        adapter.setItems(filteredSettings);
    }

    @Override
    public void onError(Throwable e) {
        if (LogHelper.isEnabled(LogHelper.ERROR)) {
            LogHelper.log(this, LogHelper.ERROR, "error loading settings", e);
        }
    }

    @Override
    public boolean isObsolete() {
        return ContextUtil.isObsolete(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
        BeanConfig.getSettingsReducer(getActivity()).getSettings(this);
        // The listener is added here and removed in onStop, so changes are reported only while the
        // fragment is started.
        SettingsUtil.getTransientSettings().addOnSettingsChanged(onSettingsChanged);
    }

    @Override
    public void onStop() {
        SettingsUtil.getTransientSettings().removeOnSettingsChanged(onSettingsChanged);
        super.onStop();
    }
}
