/*
 * Applies activity transition animations from intent extras in onStart and onStop, using the
 * reverse keys when the activity's back flag is set. setNextTransition overrides explicitly and
 * suppresses the next intent-driven animation. The delegate also maintains the
 * "param.core.backPressed" extra that SrfActivity reads in onPostResume.
 */
package ch.srf.android.core.activity;

import android.app.Activity;
import android.content.Intent;

import ch.srf.android.core.Constants;

public class TransitionDelegate {

    /**
     * Set to null in onDestroy; any later call dereferences null.
     */
    private Activity activity;

    /**
     * Set by setNextTransition and cleared by the next call to onApplyAnimation, which then
     * returns early.
     */
    private boolean skipNextTransition;

    public TransitionDelegate(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        activity.getIntent().putExtra("param.core.backPressed", true);
    }

    public void setNextTransition(int enterAnim, int exitAnim) {
        skipNextTransition = true;
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    private void onApplyAnimation() {
        if (skipNextTransition) {
            skipNextTransition = false;
            return;
        }

        Intent intent = activity.getIntent();
        boolean back = intent.getBooleanExtra("param.core.backPressed", false);

        // With the back flag set, the reverse keys are read. A missing extra yields -1, and the
        // override happens if either value is present; for example, enter present and exit absent
        // passes exit as -1.
        int enter = intent.getIntExtra(back ? Constants.Params.ENTER_ANIM_REVERSE : Constants.Params.ENTER_ANIM, -1);
        int exit = intent.getIntExtra(back ? Constants.Params.EXIT_ANIM_REVERSE : Constants.Params.EXIT_ANIM, -1);
        if (enter != -1 || exit != -1) {
            activity.overridePendingTransition(enter, exit);
        }
    }

    public void onStart() {
        onApplyAnimation();
    }

    public void onStop() {
        onApplyAnimation();
        // Marks the flag after animating, so when A has started B and later restarts, A's onStart
        // reads true and uses the reverse animations.
        activity.getIntent().putExtra("param.core.backPressed", true);
    }

    public void onDestroy() { this.activity = null; }
}
