/*
 * Connects a subclass to an activity's lifecycle events and forwards each event to an empty
 * protected hook that the subclass can override. setContext drives the wiring. When the context
 * changes, the callbacks are removed from the old ActivityLifeCycleHelper and pushed onto the one
 * that the new context supplies. Each event is bound to its own Runnable adapter held in a final
 * field, so pushCallback and removeCallback always receive the same instance. The result and
 * new-intent adapters keep the Intent last given to setIntent and pass it to their hook when run.
 */
package ch.srf.android.core.helper;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import ch.srf.android.core.activity.ActivityLifeCycleHelper;
import ch.srf.android.core.intf.aware.IntentAware;
import ch.srf.android.core.intf.support.ActivityLifeCycleSupport;

public abstract class AbstractLifeCycleHelper extends AbstractHelper {

    /**
     * Holds the lifecycle helper that the callbacks are currently pushed onto. It is null while
     * nothing is registered, and unregister relies on that to know whether there is anything to
     * remove.
     */
    protected ActivityLifeCycleHelper helper;

    @Override
    public void setContext(@Nullable Context context) {
        // Returns early for the same context, including null to null, so an unchanged context does
        // not remove and push all eight callbacks again.
        if(context == getContext())
            return;

        // Callbacks come off the old helper before the context is swapped. Passing null therefore
        // only unregisters, and register never runs without a context.
        unregister();
        super.setContext(context);
        if (context != null) {
            register();
        }
    }

    protected void register() {
        // Calling unregister first means that a repeated register call moves the callbacks rather
        // than leaving a second copy on the previous helper.
        unregister();

        // The context must implement ActivityLifeCycleSupport. Any other context makes this cast
        // throw ClassCastException.
        helper = ((ActivityLifeCycleSupport) getContext()).getLifeCycleHelper();
        helper.pushCallback("onActivityStarted", onActivityStarted);
        helper.pushCallback("onActivityStopped", onActivityStopped);
        helper.pushCallback("onActivityPaused", onActivityPaused);
        helper.pushCallback("onActivityResumed", onActivityResumed);
        helper.pushCallback("onActivityDestroyed", onActivityDestroyed);
        helper.pushCallback("onActivityResult", onActivityResult);
        helper.pushCallback("onNewIntent", onActivityNewIntent);
        helper.pushCallback("onBackPressed", onActivityBackPress);
    }

    protected void unregister() {
        if(helper != null) {
            helper.removeCallback("onActivityStarted", onActivityStarted);
            helper.removeCallback("onActivityStopped", onActivityStopped);
            helper.removeCallback("onActivityPaused", onActivityPaused);
            helper.removeCallback("onActivityResumed", onActivityResumed);
            helper.removeCallback("onActivityDestroyed", onActivityDestroyed);
            helper.removeCallback("onActivityResult", onActivityResult);
            helper.removeCallback("onNewIntent", onActivityNewIntent);
            helper.removeCallback("onBackPressed", onActivityBackPress);
        }
        // The field is cleared even when it was already null, so after this call the helper is
        // always in the unregistered state.
        helper = null;
    }

    /**
     * The adapter instances are created once per helper and never replaced, because removal works
     * only if it is given the exact Runnable that was pushed.
     */
    private final Runnable onActivityPaused = new OnActivityPausedAdapter();

    private final Runnable onActivityResumed = new OnActivityResumedAdapter();

    private final Runnable onActivityDestroyed = new OnActivityDestroyedAdapter();

    private final Runnable onActivityResult = new OnActivityResultAdapter();

    private final Runnable onActivityNewIntent = new OnNewIntentAdapter();

    private final Runnable onActivityBackPress = new OnBackPressAdapter();

    private final Runnable onActivityStarted = new OnActivityStartedAdapter();

    private final Runnable onActivityStopped = new OnActivityStoppedAdapter();

    class OnActivityResumedAdapter implements Runnable {
        @Override
        public void run() {
            onActivityResumed();
        }
    }

    class OnActivityPausedAdapter implements Runnable {
        @Override
        public void run() {
            onActivityPaused();
        }
    }

    class OnActivityStoppedAdapter implements Runnable {
        @Override
        public void run() {
            onActivityStopped();
        }
    }

    class OnActivityStartedAdapter implements Runnable {
        @Override
        public void run() {
            onActivityStarted();
        }
    }

    class OnActivityDestroyedAdapter implements Runnable {
        @Override
        public void run() {
            onActivityDestroyed();
        }
    }

    /**
     * Stores the Intent from setIntent and hands it to onActivityResult when run. If setIntent was
     * never called, the hook receives null.
     */
    class OnActivityResultAdapter implements IntentAware, Runnable {

        private Intent intent;

        @Override
        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public Intent getIntent() {
            return intent;
        }

        @Override
        public void run() {
            onActivityResult(getIntent());
        }
    }

    /**
     * Works like the result adapter, but the stored Intent goes to onActivityNewIntent.
     */
    class OnNewIntentAdapter implements IntentAware, Runnable {

        private Intent intent;

        @Override
        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public Intent getIntent() {
            return intent;
        }

        @Override
        public void run() {
            onActivityNewIntent(getIntent());
        }
    }

    class OnBackPressAdapter implements Runnable {
        @Override
        public void run() {
            onBackPress();
        }
    }

    /**
     * Every hook does nothing by default, so a subclass overrides only the events it needs.
     */
    protected void onActivityStarted() {}

    protected void onActivityStopped() {}

    protected void onActivityResumed() {}

    protected void onActivityPaused() {}

    protected void onActivityDestroyed() {}

    protected void onActivityResult(Intent data) {}

    protected void onActivityNewIntent(Intent intent) {}

    protected void onBackPress() {}

}
