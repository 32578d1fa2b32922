/*
 * Counts started activities, so moving between the app's own activities never brings the count to
 * zero. Only the 0→1 and 1→0 transitions call the static ComscoreDelegate hooks.
 */
package ch.srg.analytics.comscore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tells comScore when the application comes to the foreground (its first activity starts) and
 * when it leaves it (its last started activity stops).
 */
class ComscoreActivityTracker implements Application.ActivityLifecycleCallbacks {

    private int startedActivities;

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 counts as
        // entering the foreground.
        if (startedActivities++ == 0) {
            ComscoreDelegate.onEnterForeground();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The > 0 guard keeps a stop without a counted start from pushing the count below zero.
        if (startedActivities > 0 && --startedActivities == 0) {
            ComscoreDelegate.onExitForeground();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
