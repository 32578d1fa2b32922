/*
 * Configures a teaser RecyclerView during inflation. The media query picks the column count, cache
 * size and side padding, a grid or linear layout manager is reused or created, and a spacing
 * decoration is installed. The decoration from the previous call is kept in a field and removed
 * first, so reapplying this appearance does not stack offsets.
 */
package ch.srf.android.newsapp.activity.inflate;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ItemDecoration;
import androidx.recyclerview.widget.RecyclerView.LayoutManager;
import androidx.recyclerview.widget.RecyclerView.State;

import ch.srf.android.component.util.recyclerview.SmoothScroller;
import ch.srf.android.core.helper.ResourceHelper.DimensionConverter;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.util.MediaQuery;

public class TeaserGrid extends AbstractAppearance<RecyclerView> {
    /**
     * Decoration added by the most recent call; it is removed on the next one.
     */
    private ItemDecoration itemDecorator;

    @Override
    protected RecyclerView onCustomizeView(Context context, RecyclerView view, AttributeSet attrs, MediaQuery mediaQuery) {
        int columns = 1;
        int cacheSize = 4;
        boolean hPadding = false;

        // Values 0, 1 and 2 give 2, 3 and 4 columns, with a cache of four items per column. Any
        // other value keeps a single column and no padding.
        switch (mediaQuery.get()) {
            case 0:
                columns = 2;
                cacheSize = 8;
                hPadding = true;
                break;
            case 1:
                columns = 3;
                cacheSize = 12;
                hPadding = true;
                break;
            case 2:
                columns = 4;
                cacheSize = 16;
                hPadding = true;
                break;
        }

        LayoutManager layoutManager = view.getLayoutManager();

        if (columns != 1) {
            if (layoutManager == null) {
                layoutManager = SmoothScroller.newInstance(context)
                        .with(view)
                        .buildGridLayoutManager(columns);
            }
            // An existing layout manager is cast without a check, so in multi-column mode it must
            // already be a GridLayoutManager.
            GridLayoutManager gridLayoutManager = ((GridLayoutManager) layoutManager);

            // A reused manager takes the new count, so switching between 2, 3 and 4 columns needs
            // no new manager.
            gridLayoutManager.setSpanCount(columns);
            gridLayoutManager.setSpanSizeLookup(new TeaserSpan(columns));
        } else {
            if (layoutManager == null) {
                layoutManager = SmoothScroller.newInstance(context)
                        .with(view)
                        .buildLinearLayoutManager();
            }
        }

        DimensionConverter dimensionConverter = ContextUtil.getResourceHelper(context)
                .getDimensionConverter();

        int hSpacing = (int) dimensionConverter
                .from(R.dimen.responsive_grid_spacing_horizontal).to(0).get();
        int vSpacing = (int) dimensionConverter
                .from(R.dimen.responsive_grid_spacing_vertical).to(0).get();

        // Subtracted from the inner vertical gaps; the horizontal adjustment passed to the
        // decorator is 0.
        int adjusting = (int) dimensionConverter.from("4dp").to(0).get();

        view.setLayoutManager(layoutManager);

        // On Android N or later the floor wins: max(8, 40) keeps 40 items cached even with two
        // columns.
        view.setItemViewCacheSize(Math.max(cacheSize, getMinCacheSize()));
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        view.setItemAnimator(new DefaultItemAnimator());

        if (itemDecorator != null) {
            view.removeItemDecoration(itemDecorator);
        }

        GridSpacingDecorator itemDecorator = new GridSpacingDecorator(hSpacing, vSpacing, 0, adjusting, columns);
        view.addItemDecoration(itemDecorator);

        this.itemDecorator = itemDecorator;

        // Half the spacing as padding plus the decorator's half spacing per item side gives equal
        // gutters. With hSpacing 16, the edges get 8 + 8 = 16 and the gap between items gets 8 + 8
        // = 16. A single column leaves the padding untouched.
        if (hPadding) {
            view.setPadding(hSpacing / 2, 0, hSpacing / 2, 0);
        }

        return view;
    }

    /**
     * Returns 40 from Android N upward, 20 from Lollipop through Marshmallow, and 4 below
     * Lollipop.
     */
    private int getMinCacheSize() {
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            return 40;
        }
        if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            return 40;
        }
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            return 20;
        }
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            return 20;
        }
        return 4;
    }

    /**
     * Every position spans one column, so row numbers follow directly from positions.
     */
    static class TeaserSpan extends SpanSizeLookup {
        int columns;

        TeaserSpan(int columns) {
            this.columns = columns;
        }

        @Override
        public int getSpanSize(int i) {
            return 1;
        }
    }

    /**
     * Gives each teaser half the horizontal spacing on each side and half the reduced vertical
     * spacing above and below; the first row gets the full vertical spacing on top.
     */
    class GridSpacingDecorator extends ItemDecoration {
        private int hSpacing;
        private int vSpacing;
        private int columns;
        private int hAdjusting;
        private int vAdjusting;

        GridSpacingDecorator(int hSpacing, int vSpacing, int hAdjusting, int vAdjusting,
                             int columns) {
            this.hSpacing = hSpacing;
            this.vSpacing = vSpacing;
            this.columns = columns;
            this.hAdjusting = hAdjusting;
            this.vAdjusting = vAdjusting;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull State state) {

            int itemNo = parent.getChildLayoutPosition(view);

            outRect.left = (hSpacing - hAdjusting) / 2;
            outRect.right = (hSpacing - hAdjusting) / 2;

            int rowNo = calculateRowNumber(itemNo);

            // With vSpacing 16 and vAdjusting 4, row 0 gets a top of 16, later rows a top of 6,
            // and every item a bottom of 6, so inner row gaps are 12.
            outRect.top = rowNo == 0 ? vSpacing : (vSpacing - vAdjusting) / 2;
            outRect.bottom = (vSpacing - vAdjusting) / 2;
        }

        /**
         * Sums the span sizes of all earlier positions and divides by the column count. With spans
         * of one this is itemNo / columns, so position 7 in three columns is row 2. A position of
         * -1 skips the loop and counts as row 0.
         */
        private int calculateRowNumber(int itemNo) {
            TeaserSpan teaserSpan = new TeaserSpan(columns);
            int span = 0;
            for (int i = 0; i < itemNo; i++) {
                span += teaserSpan.getSpanSize(i);
            }
            return span / columns;
        }

        /**
         * All instances of the same class are equal, consistent with {@link #hashCode()}.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (other == null) {
                return false;
            }
            return other.getClass() == getClass();
        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }
    }
}
