/*
 * Binds a list of Setting entries to RecyclerView rows, choosing a switch, spinner or text layout
 * from each setting's name or role, and fills each row's title, label, description and
 * accessibility text from string resources. Each ViewHolder listens to its control, writes the
 * user's change into its Setting model and stores it through the settings reducer, which calls
 * back onSuccess so the control is rebound from the stored value. The canHandleChangeEvents flag
 * mutes the listeners while the holder sets control values itself, so binding never writes back.
 * Push rows are also shown as off whenever system notifications are disabled for the app, and a
 * dialog offers to open the push settings when the user turns one on.
 */
package ch.srf.android.newsapp.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import ch.srf.android.component.fragment.AlertDialogFragment;
import ch.srf.android.core.activity.command.OpenPushSettings;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.DevMode;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.state.SettingsAutoplayWifiUiStateRule;
import ch.srf.android.newsapp.adapter.state.SettingsSpacingUiStateRule;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.reducer.SettingsReducer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.List;

/**
 * Holders are created per view type; each new holder gets UI state rules, one of them watching the
 * autoplayEnabled setting found in the items present at creation time.
 */
public class SettingsAdapter extends AbstractRecyclerViewAdapter<Setting, SettingsAdapter.ViewHolder> {

    /**
     * One holder instance acts as listener for whichever control type its layout contains, as the
     * reducer's store callback, and as the Runnable that performs debounced text saves.
     */
    public static class ViewHolder extends AbstractRecyclerViewAdapter.ViewHolder<Setting> implements View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, Callback<Setting>, TextWatcher, Runnable {
        /**
         * The view with id settings_item_control; its runtime type decides which listener the
         * constructor attaches and which branch of bindControl fills it.
         */
        public View control;
        public TextView title = findTextView(R.id.settings_item_title);
        public TextView description = findTextView(R.id.settings_item_description);
        public TextView label = findTextView(R.id.settings_item_label);
        /**
         * Set to false only while bindControl writes values into the control, so listener
         * callbacks fired by those programmatic changes are ignored instead of being stored as
         * user edits.
         */
        private boolean canHandleChangeEvents = true;
        /**
         * The no-argument Handler uses the Looper of the thread that builds the holder; it delays
         * run() by 600 ms to debounce text input.
         */
        private Handler handler = new Handler();

        public ViewHolder(View root) {
            super(root);
            // Long presses on the label go to onLongClick, which only acts in developer mode.
            if (label != null) {
                label.setOnLongClickListener(this);
            }
            control = findView(R.id.settings_item_control);

            // The order of the checks matters: SwitchCompat is itself a TextView, so it must be
            // tested before the TextView branch, and Spinner comes before the generic AdapterView
            // branch because Spinner rejects setOnItemClickListener and reports changes through
            // item selection instead.
            if (control instanceof SwitchCompat) {
                ((SwitchCompat) control).setOnCheckedChangeListener(this);
            } else if (control instanceof Spinner) {
                ((Spinner) control).setOnItemSelectedListener(this);
            } else if (control instanceof AdapterView<?>) {
                ((AdapterView<?>) control).setOnItemClickListener(this);
            } else if (control instanceof TextView) {
                ((TextView) control).addTextChangedListener(this);
            }
        }

        @Override
        public void onNotifyModelUnchanged() {
            super.onNotifyModelUnchanged();
            checkSystemSettingsChanged(control, true);
        }

        /**
         * Starts with a space, joins the first two strings with a space and every later one with a
         * newline, and ends with the last separator used; for title, label, description it yields
         * " Title Label\nDescription\n", and for two ids " Title Label\n".
         */
        private String buildContentDescription(int... resIds) {
            StringBuilder sb = new StringBuilder();
            String separator = " ";
            sb.append(separator);

            ResourceHelper helper = ContextUtil.getResourceHelper(getContext());
            for (int resId : resIds) {
                sb.append(helper.getString(resId)).append(separator);
                separator = "\n";
            }

            return sb.toString();
        }

        /**
         * Picks texts by setting name, binds them, then binds the control from newModel and
         * silently applies the notification check, so no dialog appears during binding.
         */
        @Override
        public void onModelChange(Setting newModel, Setting oldModel) {
            if (getModel() == null) {
                return;
            }

            ResourceHelper helper = ContextUtil.getResourceHelper(getContext());
            String title = null;
            String description = null;
            String label = null;
            String contentDescription = null;
            // Names not listed leave all four strings null and are bound that way; rows without
            // their own title, such as the secondary push rows, still start their content
            // description with the group title so a screen reader announces the context.
            switch (getModel().getName()) {
                case "pushNewsEnabled":
                    title = helper.getString(R.string.fragment_settings_push_news_title);
                    description = helper.getString(R.string.fragment_settings_push_news_description);
                    label = helper.getString(R.string.fragment_settings_push_news_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_push_news_title, R.string.fragment_settings_push_news_label, R.string.fragment_settings_push_news_description);
                    break;
                case "pushNewsBackgroundEnabled":
                    description = helper.getString(R.string.fragment_settings_push_news_background_description);
                    label = helper.getString(R.string.fragment_settings_push_news_background_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_push_news_title, R.string.fragment_settings_push_news_background_label, R.string.fragment_settings_push_news_background_description);
                    break;
                case "pushNewsUpdateEnabled":
                    description = helper.getString(R.string.fragment_settings_push_news_evening_description);
                    label = helper.getString(R.string.fragment_settings_push_news_evening_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_push_news_title, R.string.fragment_settings_push_news_evening_label, R.string.fragment_settings_push_news_evening_description);
                    break;
                case "pushNewsUpdateMorningEnabled":
                    description = helper.getString(R.string.fragment_settings_push_news_morning_description);
                    label = helper.getString(R.string.fragment_settings_push_news_morning_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_push_news_title, R.string.fragment_settings_push_news_morning_label, R.string.fragment_settings_push_news_morning_description);
                    break;
                case "pushSportEnabled":
                    description = helper.getString(R.string.fragment_settings_push_sport_description);
                    label = helper.getString(R.string.fragment_settings_push_sport_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_push_news_title, R.string.fragment_settings_push_sport_label, R.string.fragment_settings_push_sport_description);
                    break;
                case "autoplayEnabled":
                    title = helper.getString(R.string.fragment_settings_autoplay_title);
                    description = helper.getString(R.string.fragment_settings_autoplay_description);
                    label = helper.getString(R.string.fragment_settings_autoplay_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_autoplay_title, R.string.fragment_settings_autoplay_label, R.string.fragment_settings_autoplay_description);
                    break;
                case "autoplayWifiEnabled":
                    label = helper.getString(R.string.fragment_settings_autoplay_wifi_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_autoplay_title, R.string.fragment_settings_autoplay_wifi_label);
                    break;
                case "cacheEnabled":
                    description = helper.getString(R.string.fragment_settings_cache_description);
                    label = helper.getString(R.string.fragment_settings_cache_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_cache_label, R.string.fragment_settings_cache_description);
                    break;
                case "profilerEnabled":
                    description = helper.getString(R.string.fragment_settings_profiler_description);
                    label = helper.getString(R.string.fragment_settings_profiler_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_profiler_label, R.string.fragment_settings_profiler_description);
                    break;
                case "playerBackgroundLegacyEnabled":
                    description = helper.getString(R.string.fragment_settings_player_background_legacy_description);
                    label = helper.getString(R.string.fragment_settings_player_background_legacy_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_player_background_legacy_label, R.string.fragment_settings_player_background_legacy_description);
                    break;
                case "environment":
                    title = helper.getString(R.string.fragment_settings_developer_title);
                    description = helper.getString(R.string.fragment_settings_environment_description);
                    label = helper.getString(R.string.fragment_settings_environment_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_environment_label, R.string.fragment_settings_environment_description);
                    break;
                case "tvpHostOverride":
                    description = helper.getString(R.string.fragment_settings_tvphost_description);
                    label = helper.getString(R.string.fragment_settings_tvphost_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_tvphost_label, R.string.fragment_settings_tvphost_description);
                    break;

                case "tooltipBookmarkEnabled":
                    description = helper.getString(R.string.fragment_settings_tooltip_bookmark_description);
                    label = helper.getString(R.string.fragment_settings_tooltip_bookmark_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_tooltip_bookmark_label, R.string.fragment_settings_tooltip_bookmark_description);
                    break;
                case "crash":
                    description = helper.getString(R.string.fragment_settings_crash_description);
                    label = helper.getString(R.string.fragment_settings_crash_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_crash_label, R.string.fragment_settings_crash_description);
                    break;

                case "landingpageAutoRefresh":
                    description = helper.getString(R.string.fragment_settings_landingpage_autorefresh_description);
                    label = helper.getString(R.string.fragment_settings_landingpage_autorefresh_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_landingpage_autorefresh_label, R.string.fragment_settings_landingpage_autorefresh_description);
                    break;
                case "landingPageImagesEnabled":
                    description = null;
                    label = helper.getString(R.string.fragment_settings_landingpage_images_enabled_label);
                    contentDescription = buildContentDescription(R.string.fragment_settings_developer_title, R.string.fragment_settings_landingpage_images_enabled_label);
                    break;
            }
            bindTextView(this.title, title);
            bindTextView(this.description, description);
            bindTextView(this.label, label);
            bindControl(newModel);

            // The content description goes on the control, not the row, so accessibility focus on
            // the switch, spinner or field reads the combined text.
            control.setContentDescription(contentDescription);

            checkSystemSettingsChanged(control, true);
        }

        /**
         * Only acts on CompoundButton controls of the five push settings; other names and other
         * control types are left untouched.
         */
        void checkSystemSettingsChanged(View control, boolean silent) {
            // push notification settings
            if (control instanceof CompoundButton && getModel() != null) {
                boolean value;
                switch (getModel().getName()) {
                    case "pushNewsEnabled":
                    case "pushNewsBackgroundEnabled":
                    case "pushNewsUpdateEnabled":
                    case "pushNewsUpdateMorningEnabled":
                    case "pushSportEnabled":
                        // With notifications enabled the switch shows the stored boolean;
                        // otherwise it is forced off on screen while the model keeps its stored
                        // value.
                        if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                            value = getModel().getBoolean();
                        } else {
                            value = false;
                            // Only non-silent calls, that is a user toggle from onCheckedChanged,
                            // show the dialog; its right button opens the push settings screen and
                            // both buttons dismiss it.
                            if (!silent) {
                                // Requires the holder's context to be an AppCompatActivity for the
                                // fragment manager.
                                AppCompatActivity activity = (AppCompatActivity) getContext();
                                AlertDialogFragment.create(R.string.dialog_push_title, R.string.dialog_push_text, R.string.dialog_push_btn_right, R.string.dialog_push_btn_left, (d, which) -> {
                                    new OpenPushSettings().bottomToTop().launch(getContext());
                                    d.dismiss();
                                }, (d, which) -> d.dismiss()).showNow(activity.getSupportFragmentManager(), "");
                            }
                        }

                        CompoundButton btn = (CompoundButton) control;
                        // The listener is detached around setChecked so the forced value does not
                        // reach onCheckedChanged and get stored as a user change.
                        btn.setOnCheckedChangeListener(null);
                        btn.setChecked(value);
                        btn.setOnCheckedChangeListener(this);
                        break;
                }
            }
        }

        @Override
        public boolean isObsolete() {
            return ContextUtil.isObsolete(getContext());
        }

        /**
         * Copies the model's value into the control with change events muted; each control type
         * reads the model differently: boolean, JSON choice object, or string.
         */
        void bindControl(Setting newModel) {
            canHandleChangeEvents = false;
            try {
                if (control instanceof SwitchCompat) {
                    ((SwitchCompat) control).setChecked(newModel.getBoolean());
                } else if (control instanceof AdapterView<?>) {
                    AdapterView spinner = (AdapterView) control;
                    // The choice value must be a JSON object holding a string "selected" and an
                    // array "values" of strings.
                    JsonObject o = newModel.getJson().getAsJsonObject();
                    String selectedValue = o.get("selected").getAsString();

                    // Stays -1 when no value equals the selected one.
                    int selectedPosition = -1;
                    List<SimpleListAdapter.Item> items = new ArrayList<>();
                    for (JsonElement value : o.getAsJsonArray("values")) {
                        SimpleListAdapter.Item item = toListModel(value);
                        if (selectedValue != null && selectedValue.equals(item.value)) {
                            // The index is taken before the add, so it equals the item's position;
                            // with values ["a","b","c"] and selected "b" the position is 1.
                            selectedPosition = items.size();
                        }
                        items.add(item);
                    }
                    // The adapter and initial selection are set only once per control; later binds
                    // keep the existing adapter and selection even if the model's values changed.
                    if (spinner.getAdapter() == null) {
                        // Spinners and list pickers use different item layouts with the same
                        // adapter class.
                        int itemLayoutId = control instanceof Spinner ? R.layout._settings_item_spinner_item : R.layout._settings_item_picker_item;
                        spinner.setAdapter(new SimpleListAdapter(getContext(), itemLayoutId, items));
                        setSelectedIndex(spinner, selectedPosition);
                    }
                } else if (control instanceof TextView) {
                    boolean bind = true;
                    String value = newModel.getValue();
                    // This local shadows the field with a TextView-typed reference.
                    TextView control = (TextView) this.control;
                    String valueCurrent = String.valueOf(control.getText());
                    if (bind) {
                        // Rebinding only when the text differs avoids resetting the field while
                        // the user types and avoids firing the text watcher needlessly.
                        bind = !valueCurrent.equals(value);
                    }
                    if (bind) {
                        // An integer setting holding 0 keeps an empty field empty instead of
                        // showing "0", matching run(), which stores 0 for empty text.
                        if ("integer".equals(newModel.getDatatype()) && newModel.getInteger() == 0 && TextUtils.isEmpty(valueCurrent)) {
                            bind = false;
                        }
                    }
                    if (bind) {
                        bindTextView((TextView) this.control, value);
                    }
                }
            } finally {
                // Restored in finally so a failure while reading the JSON cannot leave the holder
                // ignoring every later user change.
                canHandleChangeEvents = true;
            }
        }

        /**
         * Each JSON element serves as both the stored value and the displayed title.
         */
        SimpleListAdapter.Item toListModel(JsonElement item) {
            String value = item.getAsString();
            return new SimpleListAdapter.Item(value, value);
        }

        /**
         * Marks the position in three places: the adapter for activated styling, the control's
         * selection, and the checked state when the control is a list; a position of -1 passes
         * through unchanged.
         */
        private void setSelectedIndex(AdapterView<?> control, int position) {
            SimpleListAdapter adapter = (SimpleListAdapter) control.getAdapter();
            adapter.setSelectedPosition(position);
            control.setSelection(position);
            if (control instanceof AbsListView) {
                ((AbsListView) control).setItemChecked(position, true);
            }
        }

        @Override
        public void onSuccess(Setting value) {
            bindControl(value);
            checkSystemSettingsChanged(control, true);
        }

        @Override
        public void onError(Throwable e) {
            // Failures are only logged; the control keeps showing the user's input.
            LogHelper.log(this, LogHelper.ERROR, "store setting", e);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit that differs from the model's string cancels the pending save and
            // schedules a new one 600 ms later, so typing "123" quickly posts three times but runs
            // one save after the last keystroke.
            if (canHandleChangeEvents && getModel() != null && !String.valueOf(s).equals(getModel().getString())) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 600);
            }
        }

        @Override
        public void run() {
            // Checked again because the holder may have been rebound or emptied during the 600 ms
            // delay.
            if (canHandleChangeEvents && getModel() != null) {
                SettingsReducer reducer = BeanConfig.getSettingsReducer(getContext());
                String value = String.valueOf(((TextView) this.control).getText());
                // Integer settings store 0 for empty text. Text that is not a number makes
                // Integer.parseInt fail; uncheckedException logs that and gives null, and such text
                // is not stored.
                if ("integer".equals(getModel().getDatatype())) {
                    // Empty text becomes 0 and "12" becomes 12.
                    Integer number = value.length() > 0 ? Functions.uncheckedException(() -> Integer.parseInt(value)) : Integer.valueOf(0);
                    if (number == null) {
                        return;
                    }
                    getModel().setValue(number);
                } else {
                    getModel().setValue(value);
                }
                // The holder passes itself as callback, so the result comes back through onSuccess
                // or onError.
                reducer.setSetting(getModel(), this);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
            onItemSelected(parent, view, i, l);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
            // Writes the chosen item's value into "selected" and stores the whole JSON object back
            // into the model as a string; if the adapter has no item at that position, the object
            // is stored unchanged.
            if (canHandleChangeEvents && getModel() != null) {
                JsonObject o = getModel().getJson().getAsJsonObject();
                SimpleListAdapter.Item item = ((SimpleListAdapter) parent.getAdapter()).getItem(i);
                if (item != null) {
                    o.add("selected", new JsonPrimitive(item.value));
                }
                getModel().setValue(o.toString());
                BeanConfig.getSettingsReducer(getContext()).setSetting(getModel(), this);
                // The highlight is moved after the store request, on the control that reported the
                // event.
                setSelectedIndex(parent, i);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The stored value is the user's choice; the non-silent check then may force a push
            // switch back off on screen and show the dialog when system notifications are
            // disabled.
            if (canHandleChangeEvents && getModel() != null) {
                getModel().setValue(isChecked);
                BeanConfig.getSettingsReducer(getContext()).setSetting(getModel(), this);
                checkSystemSettingsChanged(buttonView, false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (getModel() != null) {
                if (DevMode.is(DevMode.On)) {
                    switch (getModel().getName()) {
                        case "pushNewsEnabled":
                        case "pushNewsBackgroundEnabled":
                        case "pushNewsUpdateEnabled":
                        case "pushNewsUpdateMorningEnabled":
                        case "pushSportEnabled":
                            String channelId = UAirship.shared().getPushManager().getChannelId();
                            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(channelId, channelId);
                            clipboard.setPrimaryClip(clip);
                            new Toaster(getContext()).show(R.string.dev_mode_copy_channelid, channelId);
                            return true;
                        case "profilerEnabled":
                            Profiler.getConfiguration().showPopup(v);
                            return false;
                    }
                }
            }
            return false;
        }
    }

    /**
     * ArrayAdapter that inflates one given TextView layout for both the closed view and the
     * drop-down rows and marks the row at selectedPosition as activated.
     */
    static class SimpleListAdapter extends ArrayAdapter<SimpleListAdapter.Item> {
        LayoutInflater layoutInflater;
        @LayoutRes
        int itemLayoutId;
        /**
         * -1 means no selection; no row position ever equals it, so nothing is activated.
         */
        int selectedPosition = -1;

        /**
         * A nonzero titleResId takes precedence over title, and a nonzero iconResId is drawn below
         * the text; the constructor sets only value and title, so both ids stay 0 unless assigned
         * directly.
         */
        static class Item {
            public String title;
            public String value;
            @StringRes
            public int titleResId;
            @DrawableRes
            public int iconResId;

            Item(String value, String title) {
                this.value = value;
                this.title = title;
            }
        }

        SimpleListAdapter(Context context, @LayoutRes int itemLayoutId, List<Item> items) {
            super(context, itemLayoutId, items);
            // Rows are inflated with this app-configured inflater instead of the one ArrayAdapter
            // creates.
            layoutInflater = LayoutInflaterBuilder.getDefault(context).build();
            this.itemLayoutId = itemLayoutId;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            // Notifying makes visible rows redraw so the activated state moves to the new
            // position.
            notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return createView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return createView(position, convertView, parent);
        }

        /**
         * Reuses convertView when given, so the item layout's root must be a TextView; text color
         * and activated state are set on every call because recycled views carry the previous
         * row's state.
         */
        private View createView(int position, View convertView, ViewGroup parent) {
            Item item = getItem(position);
            TextView view = (TextView) convertView;
            if (convertView == null) {
                view = (TextView) layoutInflater.inflate(itemLayoutId, parent, false);
                view.setActivated(false);
            }
            if (item != null) {
                if (item.titleResId != 0) {
                    view.setText(item.titleResId);
                } else {
                    view.setText(item.title);
                }
                if (item.iconResId != 0) {
                    // The icon is placed in the bottom drawable slot, below the text.
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, item.iconResId);
                }
            }
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.srfNeutral1100));
            view.setActivated(selectedPosition == position);
            return view;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Setting setting = getItem(position);
        switch (setting.getName()) {
            case "pushNewsEnabled":
            case "pushNewsBackgroundEnabled":
            case "pushNewsUpdateEnabled":
            case "pushNewsUpdateMorningEnabled":
            case "pushSportEnabled":
                return 11;
            case "environment":
                return 12;
            case "landingpageAutoRefresh":
            case "tvpHostOverride":
                return 13;
        }
        if ("user_dev".equals(setting.getRole())) {
            return 11;
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public SettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                view = getLayoutInflater(parent.getContext()).inflate(R.layout._settings_item_switch, parent, false);
                break;
            case 2:
                view = getLayoutInflater(parent.getContext()).inflate(R.layout._settings_item_spinner, parent, false);
                break;
            case 3:
                view = getLayoutInflater(parent.getContext()).inflate(R.layout._settings_item_text, parent, false);
                break;
            case 4:
                view = getLayoutInflater(parent.getContext()).inflate(R.layout._settings_item_picker, parent, false);
                break;

            case 11:
                view = getLayoutInflater(parent.getContext()).inflate(R.layout._settings_item_switch_alt, parent, false);
                break;
            case 12:
                view = getLayoutInflater(parent.getContext()).inflate(R.layout._settings_item_spinner_alt, parent, false);
                break;
            case 13:
                view = getLayoutInflater(parent.getContext()).inflate(R.layout._settings_item_text_alt, parent, false);
                break;
            default:
                throw new RuntimeException("unknown view type: " + viewType);
        }

        ViewHolder holder = new ViewHolder(view);

        // Stays null when the list holds no autoplayEnabled setting, and the rule then watches
        // null.
        Setting autoplaySetting = null;
        for (Setting item : getItems()) {
            if ("autoplayEnabled".equals(item.getName())) {
                autoplaySetting = item;
                break;
            }
        }
        holder.addUiStateRule(new SettingsAutoplayWifiUiStateRule().watch(autoplaySetting));
        // Both rules are added to every holder, whatever its layout.
        holder.addUiStateRule(new SettingsSpacingUiStateRule());

        return holder;
    }
}
