/*
 * Turns on horizontal scrolling and switches off concurrent swiping on the inflated ViewPager. The
 * media query and attributes are ignored, so every screen gets the same setup.
 */
package ch.srf.android.newsapp.activity.inflate;

import android.content.Context;
import android.util.AttributeSet;

import ch.srf.android.component.view.ViewPager;
import ch.srf.android.newsapp.util.MediaQuery;

public class TvpSwipe extends AbstractAppearance<ViewPager> {

    @Override
    protected ViewPager onCustomizeView(Context context, ViewPager viewPager, AttributeSet attrs, MediaQuery mediaQuery) {
        viewPager.setCanScrollHorizontally(true);
        viewPager.setDisableConcurrentSwipe(true);

        return viewPager;
    }
}
