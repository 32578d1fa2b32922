/*
 * Shows or hides a teaser's image according to the transient "landingPageImagesEnabled" setting,
 * and leaves the actual view change to the item through Adjustable. Reverting does nothing.
 */
package ch.srf.android.newsapp.adapter.state;

import android.view.View;

import ch.srf.android.newsapp.adapter.item.AbstractItem;
import ch.srf.android.newsapp.util.SettingsUtil;

public class TeaserImageStateRule<Item extends AbstractItem & TeaserImageStateRule.Adjustable,
        VH extends AbstractItem.ViewHolder> extends AbstractUiStateRule<Item, VH>
{

    @Override
    protected void onApply(VH viewHolder, Item model)
    {
        model.setImageVisible(viewHolder,
                SettingsUtil.getTransientSettings().getAsBoolean("landingPageImagesEnabled")
                        ? View.VISIBLE
                        : View.GONE);
    }

    @Override
    protected void onRevert(VH viewHolder, Item model)
    {
    }

    /**
     * Items implement this to change their image's visibility; this rule passes View.VISIBLE or
     * View.GONE.
     */
    public interface Adjustable<VH>
    {
        void setImageVisible(VH viewHolder, int visibility);
    }
}
