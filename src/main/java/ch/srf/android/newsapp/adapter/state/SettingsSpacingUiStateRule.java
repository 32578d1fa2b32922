/*
 * Sets a settings row's bottom padding according to the setting's name. Rows named autoplayEnabled
 * or pushNewsEnabled get 0, and all others get the bottom padding of the first view this rule was
 * applied to. Reverting does nothing.
 */
package ch.srf.android.newsapp.adapter.state;

import android.view.View;

import ch.srf.android.newsapp.adapter.SettingsAdapter;
import ch.srf.android.newsapp.entity.Setting;

public class SettingsSpacingUiStateRule extends AbstractUiStateRule<Setting,
        SettingsAdapter.ViewHolder>
{
    /**
     * -1 means nothing has been captured yet; the first apply stores that view's padding and
     * reuses it for every later view.
     */
    private int paddingBottom = -1;

    @Override
    protected void onApply(SettingsAdapter.ViewHolder viewHolder, Setting setting)
    {
        final View view = viewHolder.itemView;

        if (paddingBottom == -1)
        {
            paddingBottom = view.getPaddingBottom();
        }

        int padding = paddingBottom;

        switch (setting.getName())
        {
            case "autoplayEnabled":
            case "pushNewsEnabled":
                padding = 0;
                break;
        }

        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
    }

    @Override
    protected void onRevert(SettingsAdapter.ViewHolder viewHolder, Setting setting)
    {

    }
}
