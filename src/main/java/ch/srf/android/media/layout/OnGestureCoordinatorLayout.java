/*
 * A CoordinatorLayout that, once it has a gesture listener, sends every intercepted touch event
 * through a GestureDetectorCompat and intercepts exactly when the detector reports the event as
 * handled. Without a listener it intercepts as a plain CoordinatorLayout. Each constructor calls
 * the overridable onConstruct hook after the superclass constructor.
 */
package ch.srf.android.media.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GestureDetectorCompat;

public class OnGestureCoordinatorLayout extends CoordinatorLayout implements OnGestureSupport {
    /**
     * Exists only while a listener is set; null means the default interception applies.
     */
    private GestureDetectorCompat gestureDetector;

    private GestureDetector.OnGestureListener onGestureListener;

    public OnGestureCoordinatorLayout(@NonNull Context context) {
        super(context);
        onConstruct(context, null);
    }

    public OnGestureCoordinatorLayout(@NonNull final Context context,
                                      @Nullable final AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context, attrs);
    }

    public OnGestureCoordinatorLayout(@NonNull final Context context,
                                      @Nullable final AttributeSet attrs,
                                      @AttrRes final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onConstruct(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (gestureDetector != null) {
            // While a detector exists, CoordinatorLayout's own interception logic is skipped
            // completely.
            return gestureDetector.onTouchEvent(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public void setOnGestureListener(GestureDetector.OnGestureListener onGestureListener) {
        this.onGestureListener = onGestureListener;
        // Each call builds a new detector; passing null removes both the listener and the
        // detector.
        this.gestureDetector = (onGestureListener != null) ? new GestureDetectorCompat(getContext(), onGestureListener)
                : null;
    }

    public GestureDetector.OnGestureListener getOnGestureListener() {
        return this.onGestureListener;
    }

    /**
     * Runs from inside this class's constructors, so in a subclass it runs before that subclass's
     * own field initializers.
     */
    protected void onConstruct(@NonNull final Context context,
                               @Nullable final AttributeSet attrs) {
        // is meant to be overwritten by subclasses
    }
}
