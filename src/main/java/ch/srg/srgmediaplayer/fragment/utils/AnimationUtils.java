/*
 * Shows and hides a view by animating its layout height over 200 ms. expand measures the view's
 * natural height, starts it at height 0 and VISIBLE, and grows it. collapse shrinks it from its
 * current height and sets it GONE at the end. Both first cancel any animator kept in the view's
 * letterbox_height_animator tag and then store their own, so a new call stops a running one
 * instead of both writing the height.
 */
package ch.srg.srgmediaplayer.fragment.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * Height animations that show and hide a view.
 */
public final class AnimationUtils {

    private static final long DURATION_MS = 200;

    private AnimationUtils() {
    }

    /**
     * Shows the view, growing from nothing to its wrapped height.
     */
    public static void expand(@NonNull final View view) {
        // Cancelling runs the old animator's end listener. For an expand, that briefly sets
        // WRAP_CONTENT before the new height is set below.
        cancel(view);
        View parent = (View) view.getParent();
        // The parent's width is used as EXACTLY only when it is known and above 0. Otherwise the
        // width is UNSPECIFIED, so a parent not yet laid out (width 0) does not squeeze the
        // measurement.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent != null ? parent.getWidth() : 0,
                parent != null && parent.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        // An unspecified height makes getMeasuredHeight report the full wrapped height, which
        // becomes the animation target.
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Set to 0 before becoming VISIBLE so the view does not appear at full size for a frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Going back to WRAP_CONTENT lets later content changes resize the view instead of
                // keeping the measured pixel height.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        start(view, animator);
    }

    /**
     * Shrinks the view to nothing, then hides it.
     */
    public static void collapse(@NonNull final View view) {
        cancel(view);
        // Views that are INVISIBLE or GONE are left as they are, but any running animator was
        // already cancelled above.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Starts from the current laid-out height. For example, a view at 120 px in the middle of
        // an expand shrinks from 120 to 0.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // Animator.cancel also calls onAnimationEnd. This flag stops a cancelled collapse,
                // one replaced by an expand, from hiding the view afterwards.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        });
        start(view, animator);
    }

    private static void start(View view, ValueAnimator animator) {
        // The tag keeps the animator reachable so the next expand or collapse on this view can
        // cancel it.
        view.setTag(ch.srg.srgmediaplayer.fragment.R.id.letterbox_height_animator, animator);
        animator.start();
    }

    private static void cancel(View view) {
        Object running = view.getTag(ch.srg.srgmediaplayer.fragment.R.id.letterbox_height_animator);
        // The instanceof check skips views whose tag was never set.
        if (running instanceof Animator) {
            ((Animator) running).cancel();
        }
    }
}
