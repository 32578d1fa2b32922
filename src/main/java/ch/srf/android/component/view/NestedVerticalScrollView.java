/*
 * A NestedScrollView that gives up a gesture as soon as it moves more sideways than up or down,
 * leaving horizontal swipes to its children. dispatchTouchEvent records the down point and
 * recomputes scrollingEnabled on each move. The intercept and touch handlers return false while it
 * is off, and an up or cancel event turns it back on.
 */
package ch.srf.android.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

public class NestedVerticalScrollView extends NestedScrollView {

    private Pair<Float, Float> downPoint;
    private boolean scrollingEnabled = true;

    public NestedVerticalScrollView(@NonNull Context context) {
        super(context);
    }

    public NestedVerticalScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedVerticalScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //handle if user is scrolling horizontal direction
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint = new Pair<>(ev.getX(), ev.getY());
        } else if (MotionEvent.ACTION_UP == ev.getAction() || MotionEvent.ACTION_CANCEL == ev.getAction()) {
            downPoint = null;
            scrollingEnabled = true;
        }
        else if (downPoint != null && MotionEvent.ACTION_MOVE == ev.getAction()) {
            // Compares the total distance from the down point: moving 30 px across and 10 px down
            // disables scrolling, while 10 px across and 30 px down keeps it. The flag can switch
            // back and forth within one gesture.
            scrollingEnabled = Math.abs(ev.getX() - downPoint.first) < Math.abs(ev.getY() - downPoint.second);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The super call is skipped while scrolling is disabled, so the scroll view neither takes
        // nor handles the gesture.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
