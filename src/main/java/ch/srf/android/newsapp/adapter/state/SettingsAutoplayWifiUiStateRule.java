/*
 * Shows or hides the autoplay-on-Wi-Fi settings row depending on the boolean value of a watched
 * setting. The setting passed to watch is kept as the one that controls visibility, and the base
 * class registers this rule as its change listener. A "value" change first updates the row from
 * the event's source setting, then the base class re-applies the rule, which uses the kept
 * setting. Rows whose model has any other name stay visible.
 */
package ch.srf.android.newsapp.adapter.state;

import android.view.View;
import android.view.ViewGroup;

import ch.srf.android.newsapp.adapter.SettingsAdapter;
import ch.srf.android.newsapp.entity.Setting;

public class SettingsAutoplayWifiUiStateRule extends AbstractUiStateRule<Setting,
        SettingsAdapter.ViewHolder>
{
    /**
     * The setting most recently passed to watch; while it is null, onApply keeps the row visible.
     */
    private Setting autoplayEnabled;

    @Override
    public AbstractUiStateRule<Setting, SettingsAdapter.ViewHolder> watch(Setting setting)
    {
        autoplayEnabled = setting;

        return super.watch(setting);
    }

    @Override
    protected void onApply(SettingsAdapter.ViewHolder viewHolder, Setting setting)
    {
        setViewVisibility(viewHolder, autoplayEnabled);
    }

    @Override
    protected void onRevert(SettingsAdapter.ViewHolder viewHolder, Setting setting)
    {
        // Passing null leaves visible at true, so reverting shows the row again.
        setViewVisibility(viewHolder, null);
    }

    @Override
    protected void onModelChanged(SettingsAdapter.ViewHolder viewHolder, Setting setting,
            String propertyName, Object value, Object oldValue)
    {
        switch (propertyName)
        {
            case "value":
                setViewVisibility(viewHolder, setting);
                break;
            default:
                break;
        }
    }

    private void setViewVisibility(SettingsAdapter.ViewHolder viewHolder, Setting setting)
    {
        boolean visible = true;

        if (viewHolder.getModel() != null)
        {
            switch (viewHolder.getModel().getName())
            {
                case "autoplayWifiEnabled":
                    if (setting != null)
                    {
                        visible = setting.getBoolean();
                    }
                    break;
                default:
                    break;
            }
        }


        viewHolder.itemView.setVisibility(visible ? View.VISIBLE : View.GONE);

        ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        // A hidden row also gets height 0, and a shown one gets WRAP_CONTENT height back.
        layoutParams.height = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        viewHolder.itemView.setLayoutParams(layoutParams);
    }
}
