/*
 * Base activity that connects shared services to the Android lifecycle. It keeps a serializable
 * Dto in saved state, and its EventBus is attached in onStart and detached in onStop. An
 * ActionManager is bound to the options menu, and a TransitionDelegate applies animations taken
 * from the intent. Back presses and new intents go to registered listeners, newest first, while
 * configuration and multi-window changes become bus events, queued as resume callbacks when the
 * activity is not resumed. onDestroy releases the listeners and services, so getActionManager and
 * getEventBus return null after it.
 */
package ch.srf.android.core.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ch.srf.android.Srf;
import ch.srf.android.core.action.ActionManager;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.compat.TranslucentSupport;
import ch.srf.android.core.intf.listener.OnBackPressListener;
import ch.srf.android.core.intf.listener.OnNewIntentListener;
import ch.srf.android.core.intf.support.ActionManagerSupport;
import ch.srf.android.core.intf.support.ActivityEventSupport;
import ch.srf.android.core.intf.support.ActivityLifeCycleSupport;
import ch.srf.android.core.intf.support.ResourceSupport;
import ch.srf.android.core.util.ExceptionHandlerImpl;
import ch.srf.android.core.util.SavedInstanceState;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SrfActivity<Dto extends Serializable> extends AppCompatActivity implements
        EventBus.Consumer, TranslucentSupport, ActionManagerSupport, ActivityEventSupport,
        ActivityLifeCycleSupport, ResourceSupport {

    /**
     * Loaded in onCreate after super.onCreate and written in onSaveInstanceState; the field shares
     * its name with the onCreate parameter, hence the explicit this there.
     */
    private final SavedInstanceState<Dto> savedInstanceState = new SavedInstanceState<Dto>();

    /**
     * Both listener lists are filled by inserting at index 0, so dispatch reaches the most
     * recently added listener first.
     */
    private final List<OnBackPressListener> onBackPressListeners = new ArrayList<OnBackPressListener>();
    private final List<OnNewIntentListener> onNewIntentListeners = new ArrayList<OnNewIntentListener>();

    private final List<Runnable> onResumeCallbacks = new ArrayList<Runnable>();
    /**
     * When true, onStart drains onResumeCallbacks; when false, queued callbacks wait until
     * runOnResumeCallbacks is called explicitly.
     */
    private boolean autorunResumeCallbacks = true;

    private final ResourceHelper resourceHelper = new ResourceHelper(this);

    /**
     * Not final because onDestroy disposes it and sets it to null.
     */
    private ActionManager actionManager = new ActionManager();
    private EventBus eventBus = new EventBus(this);
    /**
     * Field initializers run before the constructor body, so the delegate exists before
     * onCreateFragmentDelegate is first called.
     */
    protected TransitionDelegate transitionDelegate = new TransitionDelegate(this);

    /**
     * Created lazily by getSystemBarTintManager.
     */
    private SystemBarTintManager systemBarTintManager;

    /**
     * Assigned in onCreate before super.onCreate, so it is null until then.
     */
    private ActivityLifeCycleHelper lifeCycleHelper;

    /**
     * Set only when the configured handler is an ExceptionHandlerImpl; each use checks for null
     * first.
     */
    private ExceptionHandlerImpl exceptionHandler;

    /**
     * Grown by setLayoutInflaterBuilder and consulted only in onCreateView.
     */
    private LayoutInflaterBuilder layoutInflaterBuilder;

    protected FragmentDelegate<Fragment> fragmentDelegate;

    /**
     * Holds whatever was last passed to setSupportActionBar, including null.
     */
    private View toolbar;

    public View getToolbar() {
        return toolbar;
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar;
    }

    public SrfActivity() {
        // onCreateFragmentDelegate runs here, before subclass field initializers, so an override
        // cannot rely on its own fields; onStart retries it if this returns null.
        if (Srf.Configuration.getExceptionHandler() instanceof ExceptionHandlerImpl)
            this.exceptionHandler = (ExceptionHandlerImpl) Srf.Configuration.getExceptionHandler();

        this.fragmentDelegate = onCreateFragmentDelegate();
    }

    /**
     * Reads through savedInstanceState, so the value follows the save in onSaveInstanceState and
     * the load in onCreate.
     */
    public final Dto getDto() {
        return savedInstanceState.getDto();
    }

    public final void setDto(Dto dto) {
        savedInstanceState.setDto(dto);
    }

    public EventBus getEventBus() {
        return this.eventBus;
    }

    /**
     * Besides overriding the pending transition, this makes the delegate skip its next
     * intent-driven animation in onStart or onStop.
     */
    public void setNextTransition(int enterAnim, int exitAnim) {
        transitionDelegate.setNextTransition(enterAnim, exitAnim);
    }

    public void setAutorunOnResumeCallbacks(boolean autorun) {
        this.autorunResumeCallbacks = autorun;
    }

    public void addOnResumeCallback(Runnable runnable) {
        this.onResumeCallbacks.add(runnable);
    }

    /**
     * Drains in insertion order, removing each callback before running it, so a callback that
     * queues another sees it run in the same loop; if one throws, the rest stay queued.
     */
    public void runOnResumeCallbacks() {
        while (onResumeCallbacks.size() > 0) {
            Runnable runnable = onResumeCallbacks.remove(0);
            runnable.run();
        }
    }

    @Override
    public void addOnBackPressListener(OnBackPressListener onBackPressListener) {
        // Inserting at 0 gives the newest listener first chance to consume the back press.
        onBackPressListeners.add(0, onBackPressListener);
    }

    @Override
    public void removeOnBackPressListener(OnBackPressListener onBackPressListener) {
        // Removes the first equal entry; an unregistered listener is a no-op.
        onBackPressListeners.remove(onBackPressListener);
    }

    public void addOnNewIntentListener(OnNewIntentListener onNewIntentListener) {
        this.onNewIntentListeners.add(0, onNewIntentListener);
    }

    public void removeOnNewIntentListener(OnNewIntentListener onNewIntentListener) {
        this.onNewIntentListeners.remove(onNewIntentListener);
    }

    @NonNull
    @Override
    public ResourceHelper getResourceHelper() {
        return resourceHelper;
    }

    @NonNull
    @Override
    public ActionManager getActionManager() {
        return actionManager;
    }

    @NonNull
    @Override
    public ActivityLifeCycleHelper getLifeCycleHelper() {
        // Returns null before onCreate has run.
        return lifeCycleHelper;
    }

    @NonNull
    @Override
    public LayoutInflater getLayoutInflater() {
        // Builds a new inflater from the default builder on every call; the builder set through
        // setLayoutInflaterBuilder is used only by onCreateView.
        return LayoutInflaterBuilder.getDefault(this).build();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setLayoutInflaterBuilder(LayoutInflaterBuilder layoutInflaterBuilder) {
        LayoutInflaterBuilder old = this.layoutInflaterBuilder;
        // Chains the previous builder behind the new one: setting A and then B leaves B at the
        // head with A appended.
        if (old != null) layoutInflaterBuilder.append(old);

        this.layoutInflaterBuilder = layoutInflaterBuilder;
    }

    @Override
    public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // The framework creates the view first, which may be null; the builder may then replace
        // it.
        View view = super.onCreateView(name, context, attrs);
        if (layoutInflaterBuilder != null)
            view = layoutInflaterBuilder.createView(name, this, attrs, view);

        return view;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registers a handled IllegalStateException with this message, tied to this activity;
        // onDestroy removes it with removeCatchables(this).
        if (this.exceptionHandler != null) {
            ExceptionHandlerImpl.Catchable catchable
                    = new ExceptionHandlerImpl.Catchable(
                    "Fragment has not been attached yet.",
                    IllegalStateException.class,
                    this
            );

            this.exceptionHandler.addCatchable(catchable);
        }

        lifeCycleHelper = new ActivityLifeCycleHelper(this);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate; on a first launch the bundle passed to load is null.
        this.savedInstanceState.load(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The flag is set by TransitionDelegate in onBackPressed and onStop. If A starts B, A's
        // onStop sets it, and when A resumes after B closes, onResumedFromBackPressed runs once.
        if (getIntent().getBooleanExtra("param.core.backPressed", false))
            onResumedFromBackPressed();

        // Resetting stops a later resume without a stop, such as after a pause, from firing the
        // hook again.
        getIntent().putExtra("param.core.backPressed", false);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        try {
            // If the handler reports the exception as handled it is swallowed, and the Dto is
            // still saved below; otherwise it is rethrown.
            super.onSaveInstanceState(outState);
        } catch (RuntimeException e) {
            if (this.exceptionHandler == null ||
                    !this.exceptionHandler.onUncaughtException(Thread.currentThread(), e, this))
                throw e;
        }
        this.savedInstanceState.save(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fireOnNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityLifeCycleHelper lifeCycleHelper = getLifeCycleHelper();
        // The helper sees the result before super dispatches it to fragments.
        lifeCycleHelper.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The back flag is set before the listeners run, so it stays true even when a listener
        // consumes the press.
        transitionDelegate.onBackPressed();
        if (!fireOnBackPress()) super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While resumed the event is pushed at once. Otherwise a callback is queued, and it runs
        // at the next onStart drain when autorun is on; two changes while not resumed queue two
        // pushes in order.
        if (getLifeCycleHelper().isResumed()) {
            getEventBus().push(
                    "event.core.activity.configurationChanged", newConfig
            );
        } else {
            addOnResumeCallback(new Runnable() {
                @Override
                public void run() {
                    getEventBus().push(
                            "event.core.activity.configurationChanged", newConfig
                    );
                }
            });
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, final Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Handled the same way as onConfigurationChanged, pushing the same event name.
        if (getLifeCycleHelper().isResumed()) {
            getEventBus().push(
                    "event.core.activity.configurationChanged", newConfig
            );
        } else {
            addOnResumeCallback(new Runnable() {
                @Override
                public void run() {
                    getEventBus().push(
                            "event.core.activity.configurationChanged", newConfig
                    );
                }
            });
        }
    }

    protected void fireOnNewIntent(Intent intent) {
        // Iterates a copy so listeners may add or remove listeners during dispatch; every listener
        // is called.
        for (OnNewIntentListener listener : new ArrayList<OnNewIntentListener>(this.onNewIntentListeners)) {
            listener.onNewIntent(intent);
        }
    }

    protected boolean fireOnBackPress() {
        // Stops at the first listener returning true; a true result makes onBackPressed skip
        // super.onBackPressed.
        for (OnBackPressListener listener : new ArrayList<OnBackPressListener>(this.onBackPressListeners)) {
            if (listener.onBackPress()) return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Binds on every menu preparation, before super runs.
        getActionManager().bind(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Pushes one event per permission entry with the request code. For example, one granted
        // and one denied entry for code 7 push one granted and one denied event, both with 7;
        // other result values push nothing.
        for (int i = 0; i < permissions.length; i++) {
            switch (grantResults[i]) {
                case PackageManager.PERMISSION_GRANTED:
                    getEventBus().push(requestCode, "event.core.activity.permissionGranted");
                    break;
                case PackageManager.PERMISSION_DENIED:
                    getEventBus().push(requestCode, "event.core.activity.permissionDenied");
                    break;
            }
        }

    }

    @Override
    public SystemBarTintManager getSystemBarTintManager() {
        if (systemBarTintManager == null)
            systemBarTintManager = new SystemBarTintManager(this);
        return systemBarTintManager;
    }


    @Override
    protected void onStart() {
        super.onStart();
        LogHelper.logActivityContext(this);
        // The bus is attached before the queued callbacks run below, so pushes made by deferred
        // configuration events happen on an attached bus.
        eventBus.attach();
        if (fragmentDelegate == null) {
            fragmentDelegate = onCreateFragmentDelegate();
        }
        getActionManager().onStart();
        transitionDelegate.onStart();

        if (autorunResumeCallbacks) runOnResumeCallbacks();
    }


    @Override
    protected void onStop() {
        try {
            // The same handled-or-rethrow rule as onSaveInstanceState, so the cleanup below still
            // runs after a handled exception.
            super.onStop();
        } catch (RuntimeException e) {
            if (this.exceptionHandler == null ||
                    !this.exceptionHandler.onUncaughtException(Thread.currentThread(), e, this))
                throw e;
        }
        actionManager.onStop();
        transitionDelegate.onStop();
        this.eventBus.detach();
        // The caller parameter only applies until the activity is stopped
        getIntent().removeExtra("param.core.caller");
    }

    @Override
    protected void onDestroy() {
        if (this.onBackPressListeners != null) {
            this.onBackPressListeners.clear();
        }
        if (this.onNewIntentListeners != null) {
            this.onNewIntentListeners.clear();
        }
        // Order of release: listeners, action manager, event bus, catchables, transition delegate,
        // then super.onDestroy.
        if (this.actionManager != null) {
            this.actionManager.dispose();
            this.actionManager = null;
        }
        if (this.eventBus != null) {
            this.eventBus.detach();
            this.eventBus = null;
        }
        if (this.exceptionHandler != null) {
            this.exceptionHandler.removeCatchables(this);
            this.exceptionHandler = null;
        }
        if (this.transitionDelegate != null) {
            this.transitionDelegate.onDestroy();
            this.transitionDelegate = null;
        }
        super.onDestroy();
    }

    /**
     * Hook for subclasses, called from onPostResume when the back flag was set.
     */
    protected void onResumedFromBackPressed() {

    }

    /**
     * Default supplies no delegate; it is called from the constructor and again from onStart while
     * the field is null.
     */
    protected FragmentDelegate<Fragment> onCreateFragmentDelegate() {
        return null;
    }

    /**
     * Default consumer ignores all bus events.
     */
    @Override
    public void onEventBusEvent(EventBus.Event event) {

    }

}
