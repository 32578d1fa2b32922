/*
 * When a screen reader is on, marks the topmost root fragment's view as important for
 * accessibility and hides the other root fragments' views. It then moves accessibility focus to
 * that view, or to the toolbar's back button. Back stack changes and fragment creation call
 * dispatch, which posts run to the main-thread handler. A fragment passed to dispatch is focused
 * instead of the topmost one. attach must be called before run has any effect, and destroy drops
 * the FragmentManager.
 */
package ch.srf.android.component.accessibility;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.srf.android.Srf;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ViewFinder;

public class FragmentAccessibilityDelegate implements FragmentManager.OnBackStackChangedListener,
                                                      AbstractFragment.OnFragmentCreatedListener,
                                                      Runnable {

    private final Handler dispatcher;

    private boolean isAttached;
    private FragmentManager fragmentManager;

    /**
     * The fragment to focus on the next run; null means the last root fragment that has a view.
     */
    private Fragment current;


    public FragmentAccessibilityDelegate(@NonNull FragmentManager fragmentManager) {
        this.dispatcher = new Handler(Looper.getMainLooper());
        this.fragmentManager = fragmentManager;
    }

    public FragmentAccessibilityDelegate attach() {
        // Removing the listener first keeps it from being registered twice when attach is called
        // repeatedly.
        fragmentManager.removeOnBackStackChangedListener(this);
        fragmentManager.addOnBackStackChangedListener(this);
        isAttached = true;
        return this;
    }

    public FragmentAccessibilityDelegate dispatch() {
        return dispatch(null);
    }

    public FragmentAccessibilityDelegate dispatch(@Nullable Fragment current) {
        this.current = current;
        dispatcher.post(this);
        return this;
    }

    public FragmentAccessibilityDelegate detach() {
        isAttached = false;

        if (fragmentManager != null) {
            this.run();
            fragmentManager.removeOnBackStackChangedListener(this);
        }
        return this;
    }

    public FragmentAccessibilityDelegate destroy() {
        detach();
        this.fragmentManager = null;
        return this;
    }

    private void requestAccessibilityFocus(View view) {
        if (view == null)
            return;

        View backButton = findBackButton(view);
        if (backButton != null) {
            backButton.requestFocus();
            backButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        } else {
            view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
    }

    private View findBackButton(View root) {
        // walk up to the topmost view group
        ViewGroup parent = (ViewGroup) root;
        while (parent.getParent() instanceof ViewGroup) {
            parent = (ViewGroup) parent.getParent();
        }

        // The search starts from the topmost ViewGroup, so a Toolbar outside the fragment's own
        // view is found; the first ImageButton inside it is treated as the back button.
        ViewFinder<Toolbar> finder = new ViewFinder<Toolbar>(parent, Toolbar.class);
        Toolbar toolbar = (Toolbar) finder.findChild();
        if (toolbar != null) {
            ViewFinder<ImageButton> ibfinder = new ViewFinder<ImageButton>(toolbar, ImageButton.class);
            View v = (View) ibfinder.findChild();
            return v;
        }

        return null;
    }

    @Override
    public void run() {
        if (!isAttached || !AppUtil.isScreenReaderEnabled(Srf.Configuration.getApplication())) {
            return;
        }

        // Fragments are walked from last to first, so with current null the most recently listed
        // root fragment with a view gets focus; nested fragments and those without views are left
        // unchanged.
        int index = fragmentManager.getFragments().size() - 1;
        boolean focused = false;
        for ( ; index >= 0; index--) {
            Fragment frag = (Fragment) fragmentManager.getFragments().get(index);
            if (frag.getParentFragment() == null && frag.getView()!=null) {
                Fragment current = this.current;
                if (!focused && (current == null || current == frag)) {
                    focused=true;
                    frag.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                    // Focus is requested in a later message, after the importance flags of every
                    // root fragment have been set.
                    dispatcher.post(() -> requestAccessibilityFocus(frag.getView()));
                } else {
                    frag.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
            }
        }
    }


    @Override
    public void onBackStackChanged() {
        // Both listener callbacks reset current to null, so the topmost root fragment gets focus.
        dispatch();
    }

    @Override
    public void onFragmentCreated(AbstractFragment<?> fragment) {
        dispatch();
    }
}
