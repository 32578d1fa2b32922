/*
 * Labels a teaser with a media type icon and text, and puts a dot separator after the date while a
 * label is shown. isApplicable is overridden so that it checks only that both the media and date
 * views exist, and any when or not sub-rules of the base class are not consulted. Reverting clears
 * the label, its icon and the date's drawables.
 */
package ch.srf.android.newsapp.adapter.state;

import android.util.Pair;
import android.view.View;

import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.item.AbstractArticleTeaser;

public class TeaserMediaIconStateRule<Item extends AbstractArticleTeaser,
        VH extends AbstractArticleTeaser.ViewHolder> extends AbstractUiStateRule<Item, VH>
{

    @Override
    public boolean isApplicable(VH viewHolder, Item model)
    {
        return viewHolder.media != null &&
               viewHolder.date != null;
    }

    @Override
    protected void onApply(VH viewHolder, Item model)
    {
        // first holds the label string resource and second the icon drawable; both are 0 when the
        // media type is missing or not mapped.
        Pair<Integer, Integer> ressources = getMediaRessources(model);
        viewHolder.media.setCompoundDrawablesWithIntrinsicBounds(ressources.second, 0, 0, 0);

        // In the mapping both values are 0 together, so without a label the icon is also cleared,
        // the media view is hidden and the date loses its separator.
        if (ressources.first != 0)
        {
            viewHolder.media.setText(ressources.first);
            viewHolder.date.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dot_separator, 0);
        }
        else
        {
            viewHolder.media.setText(null);
            viewHolder.date.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        viewHolder.media.setVisibility(ressources.first != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onRevert(VH viewHolder, Item model)
    {
        viewHolder.media.setText(null);
        viewHolder.media.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewHolder.date.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    }

    private Pair<Integer, Integer> getMediaRessources(Item model)
    {
        // (0, 0) is the result for a null or unknown icon. "gallery" and "image" share resources:
        // for example, "image" yields the gallery label and the gallery icon.
        Pair<Integer, Integer> ressources = new Pair<>(0, 0);

        if (model.getMediaIcon() != null)
        {
            switch (model.getMediaIcon())
            {
                case "video":
                    ressources = new Pair<>(R.string.media_icon_video_label, R.drawable.media_icon_video);
                    break;
                case "gallery":
                case "image":
                    ressources = new Pair<>(R.string.media_icon_gallery_label, R.drawable.media_icon_gallery);
                    break;
                case "audio":
                    ressources = new Pair<>(R.string.media_icon_audio_label, R.drawable.media_icon_audio);
                    break;
            }
        }

        return ressources;
    }
}
