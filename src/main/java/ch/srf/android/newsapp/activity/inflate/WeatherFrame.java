/*
 * When the res-auto attribute touchable parses as true, replaces the inflated FrameLayout with a
 * new one built from the same attributes. That new layout also passes certain touches to its own
 * onTouchEvent. With no attribute set, or with the flag absent or false, the original view is
 * returned.
 */
package ch.srf.android.newsapp.activity.inflate;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.util.MediaQuery;

public class WeatherFrame extends AbstractAppearance<FrameLayout> {
    @Override
    protected FrameLayout onCustomizeView(Context context, FrameLayout view, AttributeSet attrs, MediaQuery mediaQuery) {

        if (attrs == null) {
            LogHelper.log(this, LogHelper.WARN, "cannot perform customizer without attribute set");
            return view;
        }

        String touchable = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "touchable");

        if (touchable != null && Boolean.parseBoolean(touchable)) {
            // The result is a fresh instance rather than the view passed in, so nothing set on
            // that view beforehand carries over.
            return new FrameLayout(context, attrs) {

                private View btn;

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // The lookup repeats on each event until the button is found, after which the
                    // reference is cached.
                    if (btn == null) {
                        btn = findViewById(R.id.menu_item_btn_localize);
                    }

                    if (btn != null) {
                        int[] viewLocation = new int[2];

                        btn.getLocationOnScreen(viewLocation);

                        Rect rect = new Rect(
                                viewLocation[0],
                                viewLocation[1],
                                viewLocation[0] + btn.getWidth(),
                                viewLocation[1] + btn.getHeight());

                        // The button bounds and the raw event point are both in screen
                        // coordinates. Down and up events outside the button also reach
                        // onTouchEvent, while touches on the button and all move events do not.
                        // Interception is still decided by the superclass.
                        if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                            if (ev.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == ev.getAction()) {
                                onTouchEvent(ev);
                            }
                        }
                    }
                    return super.onInterceptTouchEvent(ev);
                }
            };
        }
        return view;
    }
}
