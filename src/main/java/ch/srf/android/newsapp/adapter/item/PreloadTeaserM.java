/*
 * A placeholder teaser row is shown while content loads. Binding starts the shimmer animation on
 * its layout, and unbinding stops it. It implements the image-state rule's Adjustable interface so
 * that rule can show or hide the placeholder image. Every instance equals every other and shares
 * one hash, so any two preload items count as the same content.
 */
package ch.srf.android.newsapp.adapter.item;

import android.view.View;

import androidx.annotation.NonNull;

import ch.srf.android.component.helper.ViewBindingHelper;
import ch.srf.android.core.entity.Entity;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.state.TeaserImageStateRule;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.List;

public class PreloadTeaserM extends AbstractItem<PreloadTeaserM.ViewHolder, Entity>
        implements TeaserImageStateRule.Adjustable<PreloadTeaserM.ViewHolder> {

    @Override
    public int getLayoutRes() {
        return R.layout._news_teaser_m_preload;
    }

    @Override
    public int getType() {
        return R.id.view_type_preload_teaser_m;
    }

    @NonNull
    @Override
    public ViewHolder getViewHolder(@NonNull View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindView(ViewHolder holder, List<?> payloads, ViewBindingHelper helper) {
        // Started on bind and stopped on unbind so a holder that is scrolled away and recycled
        // does not keep animating.
        holder.shimmer.startShimmer();
    }

    @Override
    protected void unbindView(ViewHolder holder, ViewBindingHelper helper) {
        holder.shimmer.stopShimmer();
    }

    @Override
    public void setImageVisible(ViewHolder viewHolder, int visibility) {
        // Calls setVisibility only when the value changes, which avoids a needless layout pass
        // when the rule repeats the same state.
        if (viewHolder.image.getVisibility() != visibility) {
            viewHolder.image.setVisibility(visibility);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (obj.getClass() != getClass()) {
            return false;
        }
        // The class has no fields of its own, so matching class alone defines equality.
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, because all instances of the same class get the same hash.
        return getClass().hashCode();
    }

    /**
     * Holds the placeholder views. The code in this class uses only shimmer and image.
     */
    public static class ViewHolder extends AbstractItem.ViewHolder {
        public ShimmerFrameLayout shimmer;
        public View image;
        public View title1;
        public View title2;
        public View title3;
        public View date;
        public View content;

        public ViewHolder(View itemView) {
            super(itemView);
            shimmer = (ShimmerFrameLayout) findView(R.id.news_teaser_shimmer);
            image = findImageView(R.id.news_teaser_image_pre);
            title1 = findView(R.id.news_teaser_title_pre_1);
            title2 = findView(R.id.news_teaser_title_pre_2);
            title3 = findView(R.id.news_teaser_title_pre_3);
            date = findView(R.id.news_teaser_date_pre);
            content = findView(R.id.news_teaser_content_container_pre);
        }
    }
}
