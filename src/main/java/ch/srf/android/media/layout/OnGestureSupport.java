package ch.srf.android.media.layout;

import android.view.GestureDetector;

/**
 * A layout whose touches can be watched by a gesture listener.
 */
public interface OnGestureSupport {

    /**
     * Sets the listener that sees the layout's touches as gestures; null removes it.
     */
    void setOnGestureListener(GestureDetector.OnGestureListener onGestureListener);
}
