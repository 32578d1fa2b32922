package ch.srf.android.component.util;

import android.view.View;

import java.util.List;

/**
 * Utility class for views.
 */
public class ViewUtil {

    /**
     * Hide/Show a list of views.
     *
     * @param viewsToToggle views to be toggled
     * @param visibility    the visibility used for hidden views, e.g. {@link View#GONE}
     */
    public static void toggleViews(List<View> viewsToToggle, int visibility) {
        for (View view : viewsToToggle) {
            // Only views in exactly VISIBLE or the given state flip. Others, e.g. INVISIBLE when
            // toggling with GONE, are left untouched.
            if (view.getVisibility() == visibility) {
                view.setVisibility(View.VISIBLE);
            } else if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(visibility);
            }
        }
    }
}
