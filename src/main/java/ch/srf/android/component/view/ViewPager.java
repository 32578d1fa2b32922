/*
 * Adds three behaviours to the support pager: a touch region that decides, per gesture, whether a
 * horizontally scrolling child keeps the swipe; extra onPageSelected calls from setCurrentItem;
 * and removal of a child from its old parent before it is added. On ACTION_DOWN,
 * dispatchTouchEvent tests the touch against the region and stores the result in
 * canScrollHorizontal and disableConcurrentSwipe. The pager's own drag handling then asks
 * canScroll, which reads those flags. Listeners are mirrored in a set so setCurrentItem can reach
 * them, and touch handling stops while the view is disabled.
 */
package ch.srf.android.component.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;

import java.util.HashSet;
import java.util.Set;

public class ViewPager extends androidx.viewpager.widget.ViewPager {

    /**
     * While a region is set, both flags are overwritten on every ACTION_DOWN; otherwise they
     * change only through the setters.
     */
    private boolean canScrollHorizontal;
    private Rect horizontalScrollRegion;
    private boolean disableConcurrentSwipe;

    /**
     * A set, so adding one listener twice records it once, and the order in which listeners are
     * called is not defined.
     */
    private Set<OnPageChangeListener> onPageChangeListeners = new HashSet<>();

    public ViewPager(Context context) {
        super(context);
        construct(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context, attrs);
    }

    protected void construct(@NonNull Context context, @Nullable AttributeSet attrs) {
        //Nothing to construct
    }

    public boolean canScrollHorizontal() {
        return canScrollHorizontal;
    }

    public void setCanScrollHorizontally(boolean canScrollHorizontal) {
        this.canScrollHorizontal = canScrollHorizontal;
    }

    public void setHorizontalScrollRegion(Rect horizontalScrollRegion) {
        this.horizontalScrollRegion = horizontalScrollRegion;
    }

    public void setDisableConcurrentSwipe(boolean disableConcurrentSwipe) {
        this.disableConcurrentSwipe = disableConcurrentSwipe;
    }

    public boolean isDisableConcurrentSwipe() {
        return disableConcurrentSwipe;
    }

    public Rect getHorizontalScrollRegion() {
        return horizontalScrollRegion;
    }

    /**
     * Returns a copy with each -1 edge replaced by the width or height, leaving the stored region
     * untouched. For example, (0, 400, -1, 900) on a 1080-wide view gives (0, 400, 1080, 900).
     */
    private Rect compileRegion(Rect rect) {
        rect = new Rect(rect);
        if (rect.left == -1) {
            rect.left = getWidth();
        }
        if (rect.right == -1) {
            rect.right = getWidth();
        }
        if (rect.top == -1) {
            rect.top = getHeight();
        }
        if (rect.bottom == -1) {
            rect.bottom = getHeight();
        }
        return rect;
    }

    @Override
    public void addOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        super.addOnPageChangeListener(listener);
        onPageChangeListeners.add(listener);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        // Listeners tracked here are called with the requested item only when the item that is
        // current after the super call differs from it.
        if (item != getCurrentItem()) {
            for (OnPageChangeListener onPageChangeListener : onPageChangeListeners) {
                onPageChangeListener.onPageSelected(item);
            }
        }
    }

    @Override
    public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        super.removeOnPageChangeListener(listener);
        onPageChangeListeners.remove(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled the pager never intercepts, so children receive the whole gesture.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return (Boolean) Functions.uncheckedException(() -> isEnabled() && super.onTouchEvent(ev), "onTouchEvent", Boolean.class);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Rect region = getHorizontalScrollRegion();
            if (null != region) {
                region = compileRegion(region);
                // Rect.contains excludes the right and bottom edges, so a touch exactly on a -1
                // edge, which is now the width or height, counts as outside.
                setCanScrollHorizontally(region.contains((int) ev.getX(), (int) ev.getY()));
                setDisableConcurrentSwipe(region.contains((int) ev.getX(), (int) ev.getY()));
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (canScrollHorizontal()) {
            // Reporting the child as scrollable makes the pager leave the whole drag to it.
            if (isDisableConcurrentSwipe()) {
                return true;
            }

            // Example with width 1000: the limits are 150 and 850. With x 500 and dx -400, min is
            // 100, which is at most 150, so false lets the pager page. With dx 100 the range is
            // 500 to 600, and true keeps the drag in the child.
            final int proposedPosition = x + dx;
            final int minProposedPosition = Math.min(x, proposedPosition);
            final int maxProposedPosition = Math.max(x, proposedPosition);

            // the child only keeps the scroll while the gesture stays away from the outer 15% edges
            final int firstActivationMinX = (int) (getWidth() * 0.15);
            final int secondActivationMaxX = (int) (getWidth() * 0.85);
            return !(minProposedPosition <= firstActivationMinX || maxProposedPosition >= secondActivationMaxX);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        Functions.uncheckedException(() -> {
            // ViewGroup.addView throws when the child still has a parent, so the child is detached
            // first and a warning is logged.
            if (child.getParent() instanceof ViewGroup) {
                LogHelper.log(this, LogHelper.WARN, "child '{0}' is already added to a parent view '{1}'", child, child.getParent());
                ((ViewGroup) child.getParent()).removeView(child);
            }
        }, "try to remove an already added child from it's parent");
        super.addView(child, index, params);
    }
}
