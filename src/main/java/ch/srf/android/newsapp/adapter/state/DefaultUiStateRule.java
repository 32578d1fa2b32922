/*
 * Sets up a teaser's date view when the rule is applied: it shows the model's date formatted by
 * the context's resource helper, clears the date's compound drawables and colours the text with
 * the bookmark date colour. Reverting leaves the view as it is.
 */
package ch.srf.android.newsapp.adapter.state;

import ch.srf.android.component.helper.ViewBindingHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.item.AbstractArticleTeaser;

public class DefaultUiStateRule<Item extends AbstractArticleTeaser,
        VH extends AbstractArticleTeaser.ViewHolder> extends AbstractUiStateRule<Item, VH>
{

    @Override
    protected void onApply(VH viewHolder, Item model)
    {
        ResourceHelper helper = ContextUtil.getResourceHelper(viewHolder.getContext());
        ViewBindingHelper bindingHelper = model.getViewBindingHelper();
        // A null date passes null to the binder instead of calling the formatter.
        bindingHelper.bindTextView(viewHolder.date, model.getDate() != null
                ? helper.getFormattedDate(model.getDate())
                : null);
        bindingHelper.bindCompoundDrawables(viewHolder.date, 0, 0, 0, 0);
        viewHolder.date.setTextColor(helper.getColor(R.color.newstickerBookmarkDate));
    }

    @Override
    protected void onRevert(VH viewHolder, Item model)
    {
    }
}
