/*
 * Keeps shared analytics state (page levels, four module slots, context labels, a campaign) and
 * sends each analytics event arriving on the event bus to every tracker registered under a target
 * name. The constructor attaches the bus, and setContext registers for activity lifecycle
 * callbacks, after which each resumed activity becomes the current context. Page-view events are
 * recorded per target on stacks tagged with the hash of the context that was current when they
 * were sent, and a destroyed activity's entries are dropped. Referrer changes and deep-link routes
 * overwrite the modules and levels, and destroy undoes the bus and callback registration.
 */
package ch.srf.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.analytics.tracker.SRGTracker;
import ch.srf.android.analytics.tracker.Tracker;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.deeplink.model.RouteMatch;
import ch.srf.android.deeplink.router.Router;
import ch.srf.android.deeplink.schema.Menu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

/**
 * Analytics context. Holds levels, modules, context labels and the campaign, and dispatches analytics events
 * received over the event bus to all registered trackers.
 */
public class AnalyticsContext implements Application.ActivityLifecycleCallbacks, EventBus.Consumer, ContextAware, Router.OnRouteListener {

    /**
     * Keyed by target name; sendEvent sends a separate clone of each event to every entry.
     */
    private final Map<String, Tracker> trackers = new HashMap<>();
    /**
     * One stack per target; the top entry is that target's latest page view, and each entry is
     * tagged with the hash of the context it came from.
     */
    private final Map<String, Stack<StackEntry>> lastPageViewEventStack = new HashMap<>();
    /**
     * Maps a level index to its label; indices need not be contiguous, and getLevels fills gaps.
     */
    private final Map<Integer, String> levels = new HashMap<>();
    private final Map<String, String> contextLabels = new HashMap<>();
    private String campaign;
    private String module1;
    private String module2;
    private String module3;
    private String module4;
    private Context context;
    private EventBus eventBus;

    public AnalyticsContext() {
        // The bus is built with this instance as its consumer, so bus events reach onEventBusEvent
        // from construction until destroy detaches it.
        this.eventBus = new EventBus(this).attach();
    }

    /**
     * Only levels and context labels are cleared; trackers, modules, campaign and page-view stacks
     * keep their values.
     */
    public void destroy() {
        if (null != eventBus) {
            eventBus.detach();
            eventBus = null;
        }
        levels.clear();
        contextLabels.clear();
        if (null != context) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        }
        context = null;
    }

    public Collection<Tracker> getTrackers() {
        return trackers.values();
    }

    public AnalyticsEvent<?> getLastPageViewEvent(String target) {
        Stack<StackEntry> lastPageViewEventStack = this.lastPageViewEventStack.get(target);
        // Yields null when the target has no stack or its stack is empty.
        StackEntry entry = lastPageViewEventStack != null && lastPageViewEventStack.size() > 0 ? lastPageViewEventStack.lastElement() : null;
        return entry != null ? entry.event : null;
    }

    void setLastPageViewEvent(@NonNull AnalyticsEvent<?> event) {
        Stack<StackEntry> lastPageViewEventStack = this.lastPageViewEventStack.get(event.getTarget());
        if (null == lastPageViewEventStack) {
            lastPageViewEventStack = new Stack<>();
        }
        StackEntry entry = lastPageViewEventStack.size() > 0 ? lastPageViewEventStack.lastElement() : null;
        // A repeat page view from the same context replaces the top entry, while a page view from
        // another context pushes a new one. This reads context.hashCode(), so context must be
        // non-null, which sendEvent checks.
        if (null != entry && entry.hashCode == context.hashCode()) {
            entry.event = event;
        } else {
            lastPageViewEventStack.push(new StackEntry(event, context));
        }
        // Needed because a newly created stack is not yet in the map.
        this.lastPageViewEventStack.put(event.getTarget(), lastPageViewEventStack);
    }

    public void setContextLabel(final String name, final String value) {
        contextLabels.put(name, value);
    }

    public Map<String, String> getContextLabels() {
        // Returns the live map, so changes made by callers alter this context's labels.
        return contextLabels;
    }

    public void setCampaign(final String campaign) {
        this.campaign = campaign;
    }

    public String getCampaign() {
        return this.campaign;
    }

    @Deprecated
    public String getVisitorId(String target) {
        // Null when the target has no tracker or its tracker is not an SRGTracker.
        return (null != trackers.get(target)) && trackers.get(target) instanceof SRGTracker ? ((SRGTracker) trackers.get(target)).getVisitorId() : null;
    }

    /**
     * Walks consecutive indices from the smallest key until every key is consumed, writing "-" for
     * a missing or null label. Example: keys {1:"news", 3:"sport"} sort to [1,3]; index 1 gives
     * "news", 2 gives "-", 3 gives "sport", so the array is [news, -, sport] before the rtrim call
     * with "-". A wide gap between keys means one loop pass per index in between.
     */
    public String[] getLevels() {
        String[] levels = new String[] {};
        List<Integer> levelKeys = new ArrayList<>(this.levels.keySet());
        Collections.sort(levelKeys);
        if (levelKeys.size() > 0) {
            int iNextLevelKey = levelKeys.get(0);
            while (levelKeys.size() > 0) {
                String label = this.levels.get(iNextLevelKey);
                if (label == null) {
                    label = "-";
                }
                levels = ArrayUtils.add(levels, label);
                levelKeys.remove(Integer.valueOf(iNextLevelKey));
                iNextLevelKey++;
            }
            levels = ArrayUtils.rtrim(levels, "-");
        }
        return levels;
    }

    /**
     * Writes indices from 0 up and removes nothing, so after three levels, setLevels("a") leaves
     * indices 1 and 2 in place.
     */
    public void setLevels(String... levels) {
        for (int i = 0; i < levels.length; i++) {
            setLevel(i, levels[i]);
        }
    }

    public void setLevel(int index, String level) {
        levels.put(index, level);
    }

    public boolean hasLevel(int index) {
        return levels.get(index) != null && levels.get(index) != null;
    }

    public String getModule1() {
        return module1;
    }

    public String getModule2() {
        return module2;
    }

    public String getModule3() {
        return module3;
    }

    public String getModule4() {
        return module4;
    }

    public void setModule1(String module1) {
        this.module1 = module1;
    }

    public void setModule2(String module2) {
        this.module2 = module2;
    }

    public void setModule3(String module3) {
        this.module3 = module3;
    }

    public void setModule4(String module4) {
        this.module4 = module4;
    }

    public void setTracker(String target, Tracker tracker) {
        trackers.put(target, tracker);
    }

    public void removeTracker(Tracker tracker) {
        for (String target : trackers.keySet()) {
            // Throws if a target maps to null. The break is needed because removing from the map
            // while iterating its key set would break the loop's iterator.
            if (Objects.requireNonNull(trackers.get(target)).equals(tracker)) {
                trackers.remove(target);
                break;
            }
        }
    }

    /**
     * Each target gets its own clone, so setTarget and doPrepare changes do not reach other
     * trackers. The order per target is onBeforeSend, doPrepare with this context, send, then
     * onAfterSent.
     */
    private void sendEvent(AnalyticsEvent<?> event) {
        if (trackers.size() == 0) {
            LogHelper.log(this, LogHelper.WARN, "try to publish analytics event without tracker");
            return;
        }
        for (String target : trackers.keySet()) {
            AnalyticsEvent<?> event2 = (AnalyticsEvent<?>) event.clone();
            event2.setTarget(target);
            Tracker tracker = Objects.requireNonNull(trackers.get(target));
            event2.onBeforeSend(tracker);
            tracker.sendEvent(event2.doPrepare(this));
            event2.onAfterSent(tracker);
            // Set last page view for this target
            if (event.isPageView() && null != context) {
                setLastPageViewEvent(event2);
            }
        }
        // If this event should reset the active modules, do it, but wait for finishing of sending process of the the current event for all targets.
        if (event.shouldResetModulesAfterSent()) {
            resetModules();
        }
    }

    void resetModules() {
        module1 = null;
        module2 = null;
        module3 = null;
        module4 = null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        // The old registration is dropped first so callbacks are not registered twice. A null
        // argument throws at getApplicationContext.
        if (null != this.context) {
            ((Application) this.context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        }
        this.context = context;
        ((Application) this.context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Page views sent from here on are tagged with this activity.
        this.context = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Removing the activity's entries lets getLastPageViewEvent return the page view of the
        // activity below it.
        popAllPageViewsFor(activity);
    }

    private void popAllPageViewsFor(Context context) {
        long context_hash = context.hashCode();
        for (String target : lastPageViewEventStack.keySet()) {
            Stack<StackEntry> lastPageViewEventStack = this.lastPageViewEventStack.get(target);
            if (lastPageViewEventStack != null) {
                // Removal goes through the iterator, which lets the stack be changed during the
                // walk.
                Iterator<StackEntry> i = lastPageViewEventStack.iterator();
                while (i.hasNext()) {
                    StackEntry entry = i.next();
                    if (entry.hashCode == context_hash) {
                        i.remove();
                    }
                }
            }
        }
    }

    @Override
    public void onEventBusEvent(EventBus.Event event) {
        // Event names other than these two are ignored.
        switch (event.getName()) {
            case "sendAnalyticsEvent":
                AnalyticsEvent<?> analyticsEvent = (AnalyticsEvent<?>) event.getDto();
                sendEvent(analyticsEvent);
                break;
            case "event.core.context.referrerChanged":
                Referrer referrer = (Referrer) event.getDto();
                // A null referrer clears all four modules instead of keeping old values.
                if (null != referrer) {
                    module1 = referrer.getModule1();
                    module2 = referrer.getModule2();
                    module3 = referrer.getModule3();
                    module4 = referrer.getModule4();
                } else {
                    resetModules();
                }
        }
    }

    @Override
    public void onRoute(@NonNull Uri uri, @Nullable RouteMatch<?> routeMatch) {
        // A null match leaves levels and modules unchanged. A Menu deep link's breadcrumb feeds
        // setLevels, as above.
        if (null != routeMatch) {
            if (routeMatch.getDeeplink() instanceof Menu) {
                setLevels(((Menu) routeMatch.getDeeplink()).getBreadcrumb());
            }
            String[] modules = routeMatch.getDeeplink().getModules();
            // Only slots that have a value are set. For example, ["a", "b"] sets modules 1 and 2
            // and leaves modules 3 and 4 as they were.
            if (null != modules && modules.length > 0) {
                setModule1(modules[0]);
                if (modules.length > 1) {
                    setModule2(modules[1]);
                    if (modules.length > 2) {
                        setModule3(modules[2]);
                        if (modules.length > 3) {
                            setModule4(modules[3]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores only the context's hashCode, not the context, so entries can be matched to an
     * activity without holding a reference to it.
     */
    static class StackEntry {
        AnalyticsEvent<?> event;
        long hashCode;

        StackEntry(AnalyticsEvent<?> event, Context context) {
            this.event = event;
            this.hashCode = context.hashCode();
        }
    }
}
