/*
 * Listens to application-wide activity lifecycle callbacks but acts only on those for the one
 * activity it was created with. It records the latest event name as state and runs the callbacks
 * queued under that name. Start, create, new-intent and result events stamp a start time and read
 * a referrer from the intent. Stop stamps a stop time and makes the activity itself the referrer.
 * Temporary callbacks run once and are removed. When the tracked activity is destroyed, the helper
 * disposes itself by unregistering and clearing all callbacks.
 */
package ch.srf.android.core.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.Disposeable;
import ch.srf.android.core.intf.aware.IntentAware;
import ch.srf.android.core.intf.listener.OnBackPressListener;
import ch.srf.android.core.intf.listener.OnNewIntentListener;
import ch.srf.android.core.util.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Tracks the lifecycle state of one activity and runs the callbacks
 * registered for each lifecycle event.
 */
public class ActivityLifeCycleHelper
        implements Application.ActivityLifecycleCallbacks,
        EventBus.Consumer,
        Disposeable,
        OnBackPressListener,
        OnNewIntentListener {

    /**
     * These names serve both as state values and as keys into the callbacks map.
     */
    public static final String ON_ACTIVITY_CREATED = "onActivityCreated";
    public static final String ON_ACTIVITY_DESTROYED = "onActivityDestroyed";
    public static final String ON_ACTIVITY_PAUSED = "onActivityPaused";
    public static final String ON_ACTIVITY_SAVE_INSTANCE_STATE = "onActivitySaveInstanceState";
    public static final String ON_ACTIVITY_STARTED = "onActivityStarted";
    public static final String ON_ACTIVITY_RESUMED = "onActivityResumed";
    public static final String ON_ACTIVITY_STOPPED = "onActivityStopped";
    public static final String ON_ACTIVITY_RESULT = "onActivityResult";
    public static final String ON_NEW_INTENT = "onNewIntent";
    public static final String ON_BACK_PRESSED = "onBackPressed";

    /**
     * The keys are fixed in the constructor to the ten event names. Pushing or removing under any
     * other name throws NullPointerException through requireNonNull.
     */
    private final Map<String, List<Callback>> callbacks = new HashMap<>();

    private Activity activity;

    /**
     * Both timestamps are wall-clock milliseconds. stoppedAt stays 0 until the first stop.
     */
    private long startedAt;
    private long stoppedAt;

    /**
     * Holds the last event name seen for the tracked activity, including back-press, result,
     * new-intent and save-instance-state.
     */
    private String state;
    private Referrer caller;

    public ActivityLifeCycleHelper(Activity activity) {

        callbacks.put(ON_ACTIVITY_CREATED, new ArrayList<>());
        callbacks.put(ON_ACTIVITY_DESTROYED, new ArrayList<>());
        callbacks.put(ON_ACTIVITY_PAUSED, new ArrayList<>());
        callbacks.put(ON_ACTIVITY_RESUMED, new ArrayList<>());
        callbacks.put(ON_ACTIVITY_SAVE_INSTANCE_STATE, new ArrayList<>());
        callbacks.put(ON_ACTIVITY_STARTED, new ArrayList<>());
        callbacks.put(ON_ACTIVITY_STOPPED, new ArrayList<>());
        callbacks.put(ON_ACTIVITY_RESULT, new ArrayList<>());
        callbacks.put(ON_NEW_INTENT, new ArrayList<>());
        callbacks.put(ON_BACK_PRESSED, new ArrayList<>());

        this.activity = activity;
        // Registration is application-wide, so callbacks for every activity arrive here.
        // shiftCallbacks filters them by identity.
        this.activity.getApplication().registerActivityLifecycleCallbacks(this);

        // only SrfActivity reports new intents and back presses
        if (this.activity instanceof SrfActivity) {
            ((SrfActivity) this.activity).addOnNewIntentListener(this);
            ((SrfActivity) this.activity).addOnBackPressListener(this);
        } else {
            LogHelper.log(this, LogHelper.DEBUG, "new intent and back pressed events not supported for activity class: {0}", activity.getClass());
        }

    }

    /**
     * True only while resume is the most recent event. A following save-instance-state or back
     * press makes it false.
     */
    public boolean isResumed() {
        return ActivityLifeCycleHelper.ON_ACTIVITY_RESUMED.equals(getState());
    }

    public boolean hasReferrer() {
        return caller != null;
    }

    public boolean isSelfReferrer() {
        return activity instanceof SrfActivity && isReferrer((SrfActivity<?>) activity);
    }

    public boolean isReferrer(SrfActivity<?> activity) {
        return activity != null && isReferrer(activity.getClass());
    }

    public boolean isReferrer(Class<?> cls) {
        // Matching is by simple class name, so two classes with the same simple name in different
        // packages both count as the referrer.
        return caller != null && caller.getName().equals(cls.getSimpleName());
    }

    public Referrer getReferrer() {
        return caller;
    }

    void setReferrerFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Functions.uncheckedException(() -> {
            Referrer referrer = intent.getParcelableExtra("param.core.caller");
            // An intent without the extra leaves the current referrer in place.
            if (referrer != null) {
                setReferrer(referrer);
            }
        });
    }

    void setReferrer(Referrer referrer) {
        this.caller = referrer;
        // A null referrer still publishes, using the Referrer.NULL placeholder.
        if (this.caller != null) {
            caller.publish();
        } else {
            Referrer.NULL.publish();
        }
    }

    public String getState() {
        return state;
    }

    public boolean isStoppedSinceMin(int min) {
        // The gap is measured in whole seconds and must strictly exceed min. With stoppedAt at t
        // and startedAt at t+120000 ms, the gap is 120, so isStoppedSinceMin(60) is true. While
        // the activity is still stopped, startedAt is earlier than stoppedAt and the result is
        // false.
        return stoppedAt > 0 && (startedAt - stoppedAt) / 1000 > min;
    }

    public boolean isActive() {
        // Only created and resumed count as active. After start or save-instance-state, both
        // isActive and isInactive are false.
        return state != null && (state.equals(ON_ACTIVITY_CREATED) || state.equals(ON_ACTIVITY_RESUMED));
    }

    public boolean isInactive() {
        // A null state, meaning no event yet, counts as inactive.
        return state == null
                || state.equals(ON_ACTIVITY_DESTROYED)
                || state.equals(ON_ACTIVITY_PAUSED)
                || state.equals(ON_ACTIVITY_STOPPED);
    }

    @Override
    public final void onEventBusEvent(EventBus.Event event) {
    }

    public void removeCallback(String state, Runnable callback) {
        removeCallback(state, callback, false);
    }

    public void removeCallback(String state, Runnable callback, boolean temporary) {
        // Removal relies on Callback.equals, so the temporary flag must match the one used when
        // pushing, or nothing is removed.
        Objects.requireNonNull(this.callbacks.get(state)).remove(new Callback(callback, temporary));
    }

    public void pushCallback(String state, Runnable callback) {
        pushCallback(state, callback, false);
    }

    public void pushCallback(String state, Runnable callback, boolean temporary) {
        Objects.requireNonNull(this.callbacks.get(state)).add(new Callback(callback, temporary));
    }

    protected void shiftCallbacks(String state, Activity activity) {
        shiftCallbacks(state, activity, null);
    }

    protected void shiftCallbacks(String state, Activity activity, @Nullable Intent intent) {
        // Identity check. Events for other activities only get logged.
        if (activity == this.activity) {
            if (LogHelper.isEnabled(LogHelper.VERBOSE)) {
                LogHelper.log(this, LogHelper.VERBOSE, "shift callbacks for state: {0}", state);
            }
            // State is updated before callbacks run, so they already see the new state through
            // getState and isResumed.
            this.state = state;

            switch (state) {
                case ON_ACTIVITY_STARTED:
                case ON_ACTIVITY_CREATED:
                case ON_NEW_INTENT:
                case ON_ACTIVITY_RESULT:
                    startedAt = System.currentTimeMillis();
                    setReferrerFromIntent(intent);
                    break;
                case ON_ACTIVITY_PAUSED:
                    break;
                case ON_ACTIVITY_STOPPED:
                    stoppedAt = System.currentTimeMillis();
                    // Stopping makes this activity its own referrer. If the next start's intent
                    // carries no referrer extra, isSelfReferrer then reports true.
                    caller = new Referrer(this.activity);
                    break;
            }

            // Iterates a snapshot, so callbacks may push or remove callbacks and temporary ones
            // can be removed mid-loop. Callbacks added during the loop first run on the next
            // matching event.
            for (Callback callback : new ArrayList<>(Objects.requireNonNull(callbacks.get(state)))) {
                if (LogHelper.isEnabled(LogHelper.VERBOSE)) {
                    LogHelper.log(this, LogHelper.VERBOSE, "perform providePageLoadStateTo: {0}", callback);
                }
                // For lifecycle callbacks the intent is the activity's own. For results and new
                // intents it is the one delivered.
                callback.run(intent);
                if (callback.temporary) {
                    Objects.requireNonNull(callbacks.get(state)).remove(callback);
                }
            }

        } else {
            if (LogHelper.isEnabled(LogHelper.VERBOSE)) {
                LogHelper.log(this, LogHelper.VERBOSE, "ignore state changed of: {0}", activity);
            }
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
        shiftCallbacks(ON_ACTIVITY_CREATED, activity, activity.getIntent());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        shiftCallbacks(ON_ACTIVITY_DESTROYED, activity, activity.getIntent());
        // Disposal comes after the destroy callbacks, so they still run once.
        if (activity == this.activity) {
            dispose();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        shiftCallbacks(ON_ACTIVITY_PAUSED, activity, activity.getIntent());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        shiftCallbacks(ON_ACTIVITY_RESUMED, activity, activity.getIntent());
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        shiftCallbacks(ON_ACTIVITY_SAVE_INSTANCE_STATE, activity, activity.getIntent());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        shiftCallbacks(ON_ACTIVITY_STARTED, activity, activity.getIntent());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        shiftCallbacks(ON_ACTIVITY_STOPPED, activity, activity.getIntent());
    }

    public void onActivityResult(SrfActivity<?> activity, int requestCode, int resultCode, Intent intent) {
        if (intent == null) {
            // A missing result intent is replaced, so request and result codes always reach
            // callbacks as extras.
            intent = new Intent();
        }
        intent.putExtra("param.core.requestCode", requestCode);
        intent.putExtra("param.core.resultCode", resultCode);
        shiftCallbacks(ON_ACTIVITY_RESULT, activity, intent);
    }

    @Override
    public boolean onBackPress() {
        // The referrer is set before the back-press callbacks run, so they already see it.
        setReferrer(new Referrer(this.activity, "Back-Navigation"));
        shiftCallbacks(ON_BACK_PRESSED, activity, activity.getIntent());
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        shiftCallbacks(ON_NEW_INTENT, activity, intent);
    }

    @Override
    public void dispose() {
        if (this.activity != null) {
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            this.activity = null;
        }
        if (this.callbacks != null) {
            for (List<Callback> callbacks : this.callbacks.values()) {
                // Only the lists are emptied. The keys remain, so pushCallback after dispose does
                // not throw.
                callbacks.clear();
            }
        }
    }

    static class Callback {

        Runnable callback;
        boolean temporary;

        public Callback(Runnable callback, boolean temporary) {
            this.callback = callback;
            this.temporary = temporary;
        }

        public void run(Intent intent) {
            // Intent-aware callbacks receive the intent just before running. It is null when
            // shiftCallbacks is called without one.
            if (callback instanceof IntentAware) {
                ((IntentAware) callback).setIntent(intent);
            }
            callback.run();
        }

        @Override
        public int hashCode() {
            // Identity covers both the runnable and the flag. The same runnable pushed as
            // temporary and as permanent makes two distinct entries.
            return Objects.hash(callback, temporary);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else if (obj.getClass() != getClass()) {
                return false;
            }
            Callback other = (Callback) (obj);
            return Objects.equals(callback, other.callback) && Objects.equals(temporary, other.temporary);
        }

        @Override
        @NonNull
        public String toString() {
            return callback + " (" + temporary + ")";
        }

    }

}
