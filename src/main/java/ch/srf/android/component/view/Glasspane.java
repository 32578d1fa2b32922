/*
 * A FrameLayout that lets pluggable interceptors consume touch events before its children see
 * them. On each dispatch the interceptors are asked from the last added to the first. One that
 * matches the event gets the view under the touch point, searched from the pane's parent, and
 * consumes the event if it accepts that view. The optional BlockUnknownInterceptor sits at index
 * 0, so it acts only when no other interceptor has consumed the event, and then it swallows every
 * down and up event over any view found.
 */
package ch.srf.android.component.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import java.util.ArrayList;
import java.util.List;

public class Glasspane extends FrameLayout {

    /**
     * onMatchEvent filters events, and onMatchChild selects the target during the view search and
     * again afterwards. onIntercept returns true to consume the event.
     */
    public interface Interceptor {

        boolean onIntercept(View view, MotionEvent motionEvent);
        boolean onMatchEvent(MotionEvent motionEvent);
        boolean onMatchChild(View view);
    }

    static class BlockUnknownInterceptor implements Interceptor {

        @Override
        public boolean onMatchEvent(MotionEvent motionEvent) {
            // Compares the raw action, so only down and up pass, while move, cancel and pointer
            // events go through untouched.
            return MotionEvent.ACTION_UP == motionEvent.getAction() || motionEvent.getAction() == MotionEvent.ACTION_DOWN;
        }

        @Override
        public boolean onIntercept(View view, MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onMatchChild(View view) {
            return true;
        }
    }

    private List<Interceptor> interceptors = new ArrayList<>();
    private Interceptor blockUnknownInterceptor;

    public Glasspane(@NonNull Context context) {
        super(context);
    }

    public Glasspane(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Glasspane(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public Glasspane(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Inserted at index 0 so it is asked last, after every added interceptor. A true call replaces
     * the instance of an earlier one, and false removes it.
     */
    public void setBlockNonAllowed(boolean blockNonAllowed) {
        if(blockNonAllowed) {
            interceptors.remove(blockUnknownInterceptor);
            blockUnknownInterceptor = new BlockUnknownInterceptor();
            interceptors.add(0, blockUnknownInterceptor);
        }
        else if(blockUnknownInterceptor != null)
            interceptors.remove(blockUnknownInterceptor);
    }

    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // last added interceptor is asked first
        for(int i = interceptors.size()-1; i >=0; i--) {
            Interceptor interceptor = interceptors.get(i);
            if(interceptor.onMatchEvent(event)) {
                // The search starts at the parent, not at the pane, and uses raw screen
                // coordinates because it tests against global visible rectangles. The cast expects
                // the pane to sit inside a ViewGroup.
                View view = findViewAt((ViewGroup) getParent(), (int) event.getRawX(), (int) event.getRawY(), interceptor);
                if (view != null && interceptor.onMatchChild(view) && interceptor.onIntercept(view, event))
                    return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Searches depth-first for the view under (x, y). A group containing the point is returned at
     * once if the interceptor matches it. Otherwise its children are tried from the highest index
     * down, the one drawn on top first, and the first shown result wins. Failing that, the root
     * itself is returned when it is shown and contains the point, even if the interceptor would
     * not match it, which is why dispatchTouchEvent checks onMatchChild again.
     */
    private View findViewAt(View root, int x, int y, Interceptor interceptor) {
        Rect viewRect = new Rect();
        if (root instanceof ViewGroup) {
            if (interceptor != null && root.getGlobalVisibleRect(viewRect) && viewRect.contains(x, y)) {
                if (interceptor.onMatchChild(root))
                    return root;
            }
            ViewGroup parent = (ViewGroup) root;
            int count = parent.getChildCount() - 1;
            for (int i = count; i >= 0; i--) {
                View child = parent.getChildAt(i);
                View foundView = findViewAt(child, x, y, interceptor);
                if (foundView != null && foundView.isShown())
                    return foundView;
            }
        }

        if (root.isShown() && root.getGlobalVisibleRect(viewRect) && viewRect.contains(x, y))
            return root;

        return null;
    }

}
