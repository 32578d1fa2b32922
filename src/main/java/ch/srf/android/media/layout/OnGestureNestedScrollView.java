/*
 * A NestedScrollView that, once it has a gesture listener, intercepts touch events according to a
 * GestureDetectorCompat's verdict instead of its own scroll interception. Clearing the listener
 * brings back normal nested scrolling. Each constructor calls the overridable onConstruct hook
 * after the superclass constructor.
 */
package ch.srf.android.media.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.NestedScrollView;

public class OnGestureNestedScrollView extends NestedScrollView implements OnGestureSupport {

    /**
     * Built only by setOnGestureListener; null restores normal NestedScrollView interception.
     */
    private GestureDetectorCompat gestureDetector;

    private GestureDetector.OnGestureListener onGestureListener;

    public OnGestureNestedScrollView(Context context) {
        super(context);
        onConstruct(context, null);
    }

    public OnGestureNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context, attrs);
    }

    public OnGestureNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onConstruct(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (gestureDetector != null) {
            // Whether the view scrolls now depends on the detector; the base scroll interception
            // is not consulted at all.
            return gestureDetector.onTouchEvent(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public void setOnGestureListener(GestureDetector.OnGestureListener onGestureListener) {
        this.onGestureListener = onGestureListener;
        // A new detector is created on each call, so state from earlier gestures is dropped; null
        // disables gesture handling.
        this.gestureDetector = (onGestureListener != null) ? new GestureDetectorCompat(getContext(), onGestureListener)
                : null;
    }

    public GestureDetector.OnGestureListener getOnGestureListener() {
        return this.onGestureListener;
    }

    /**
     * OnConstruct is meant to be overwritten by subclasses
     *
     * @param context the context
     * @param attrs   the attr set
     */
    protected void onConstruct(Context context, AttributeSet attrs) {
        // Do nothing by default
    }
}
