package ch.srf.android.component.helper;

import android.animation.Animator;
import android.animation.ValueAnimator;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Keeps a nested fragment visible while its parent leaves with an animation. Without it the child
 * disappears at once and the parent animates out empty.
 */
public class NestedFragmentHelper {

    /**
     * For Fragment.onCreateAnimator: when fragment is leaving because its parent is removed, an
     * animator that holds the view unchanged for as long as a fragment transition lasts; otherwise
     * the given animator.
     */
    @Nullable
    public Animator keepNestedFragmentOnExit(Fragment fragment, int transit, boolean enter, int nextAnim, @Nullable Animator animator) {
        final Fragment parent = fragment.getParentFragment();
        if (!enter && parent != null && parent.isRemoving()) {
            final ValueAnimator keep = ValueAnimator.ofFloat(1f, 1f);
            keep.setDuration(fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime));
            return keep;
        }
        return animator;
    }
}
