/*
 * Sets the hosting activity's requested orientation when a TabLayout is inflated, based on the
 * media query, and returns the tab layout unchanged.
 */
package ch.srf.android.newsapp.activity.inflate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;

import ch.srf.android.newsapp.util.MediaQuery;

import com.google.android.material.tabs.TabLayout;

public class ScreenOrientation extends AbstractAppearance<TabLayout> {

    @Override
    protected TabLayout onCustomizeView(Context context, TabLayout view, AttributeSet attrs, MediaQuery mediaQuery) {
        // Any result other than -1 lifts the orientation lock, while -1 forces portrait; a context
        // that is not an Activity is left alone in both branches.
        if (mediaQuery.get() != -1) {
            if (context instanceof Activity) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } else {
            if (context instanceof Activity) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }
        }
        return view;
    }
}
