/*
 * Adds horizontal offsets to a weather row laid out as five slots, so its items spread across the
 * drawer menu or the screen. Each offset call recomputes the available width from resources and a
 * fresh MediaQuery. It then splits the spare space into a margin on the inner side of the two end
 * items and wider margins on both sides of the middle ones.
 */
package ch.srf.android.newsapp.activity.inflate;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ItemDecoration;
import androidx.recyclerview.widget.RecyclerView.State;

import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.util.MediaQuery;

public class WeatherSpacing extends AbstractAppearance<RecyclerView> {
    @Override
    protected RecyclerView onCustomizeView(Context context, RecyclerView recyclerView, AttributeSet attrs, MediaQuery mediaQuery) {
        recyclerView.addItemDecoration(new GridSpacingDecorator(ContextUtil.getResourceHelper(recyclerView.getContext())));
        return recyclerView;
    }

    class GridSpacingDecorator extends ItemDecoration {

        ResourceHelper resourceHelper;

        GridSpacingDecorator(ResourceHelper resourceHelper) {
            this.resourceHelper = resourceHelper;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            ResourceHelper resourceHelper = ContextUtil.getResourceHelper(view.getContext());
            float screenWidth = AppUtil.getScreenWidth() - this.resourceHelper.getDimen(R.dimen.responsive_burger_spacing_extra);
            int size = new MediaQuery().from(view.getContext()).get();
            float menuWidth = 0;
            // Values 0 to 2 use the drawer menu width, read through a helper from the item view's
            // context. Any other value uses the screen width minus the extra burger spacing.
            switch (size) {
                case 0:
                case 1:
                case 2:
                    menuWidth = resourceHelper.getDimen(R.dimen.responsive_drawer_menu_width);
                    break;
                default:
                    menuWidth = screenWidth;
                    break;
            }

            // For example, a menu of 300, padding of 10 and item width of 40 give (300 − 20) / 5 −
            // 40 = 16 spare per slot, an outer margin of 8 and an inner margin of 2.67.
            float width = menuWidth - this.resourceHelper.getDimen(R.dimen.weather_container_padding) * 2;
            width = (width / 5 - this.resourceHelper.getDimen(R.dimen.weather_item_width));

            float outerMargin = width / 2F;
            float innerMargin = outerMargin / 3;

            int position = parent.getChildLayoutPosition(view);
            // In that example the first item gets 8 on its right only, the last gets 8 on its left
            // only, and each middle item gets (int)(8 + 1.33) = 9 on both sides; the other sides
            // stay at 0.
            if (position == 0) {
                outRect.right = (int)width / 2;
            } else if (position == 4) {
                outRect.left= (int)width / 2;
            } else {
                outRect.left = (int)(outerMargin + innerMargin / 2F);
                outRect.right = (int)(outerMargin  + innerMargin / 2F);
            }


        }
    }
}
