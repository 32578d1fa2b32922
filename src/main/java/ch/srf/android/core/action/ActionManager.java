/*
 * Holds actions keyed by resource id and runs them on direct calls or on event-bus events. It also
 * binds actions to matching menu items. Each entry keeps an insertion counter, so getActions
 * returns actions in the order they were added. The event bus is attached once at least one action
 * exists, either in addAction or in onStart. It is detached in onStop and dispose.
 */
package ch.srf.android.core.action;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.intf.Disposeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressLint("UseSparseArrays")
public class ActionManager implements EventBus.Consumer, Disposeable {

    /**
     * The key is the action's resource id at the moment it is added. An action whose id changes
     * later, for example by binding it to a view, stays under its old key.
     */
    private Map<Integer, Entry> actions = new HashMap<>();

    private UUID actionManagerId;
    private EventBus eventBus;

    public ActionManager() {
        this.actionManagerId = UUID.randomUUID();
        this.eventBus = new EventBus(this);
    }

    public UUID getActionManagerId() {
        return actionManagerId;
    }

    public void addActions(Set<Action> actions) {
        for (Action action : actions) {
            addAction(action);
        }
    }

    public void addAction(Action action) {
        // The sort value is the map size before insertion. Adding ids 1 and 2 gives sorts 0 and 1.
        // Re-adding id 1 replaces its entry with sort 2, so it then comes after id 2.
        this.actions.put(action.getResourceId(), new Entry(action, actions.size()));
        attachToEventBusIfNecessary();
    }

    public boolean hasActions() {
        return this.actions.size() > 0;
    }

    public Collection<Action> getActions() {
        List<Entry> actionList = new ArrayList<>(this.actions.values());
        Collections.sort(actionList, new EntryComparator());
        List<Action> sortedActions = new ArrayList<>();
        for (Entry entry : actionList) {
            sortedActions.add(entry.action);
        }
        return sortedActions;
    }

    public int getActionCount() {
        return actions.size();
    }

    public boolean callAction(int actionId) {
        Log.d(getClass().getName(), "callAction");
        Entry entry = actions.get(actionId);
        // Unknown ids and disabled actions both return false without running anything.
        if (entry != null && entry.action.isEnabled()) {
            entry.action.run();
            return true;
        }
        return false;
    }

    public Action getAction(int actionId) {
        Entry entry = actions.get(actionId);
        return entry != null ? entry.action : null;
    }

    public boolean hasAction(int actionId) {
        Log.d(getClass().getName(), "hasAction");
        return actions.get(actionId) != null;
    }

    public boolean isEnabled(int actionId) {
        Log.d(getClass().getName(), "isEnabled");
        Entry entry = actions.get(actionId);
        return entry != null && entry.action.isEnabled();
    }

    public void bind(Menu menu) {
        // Iterates in insertion order. to(menuItem) swaps the target and registers this action's
        // click listener on the found item.
        for (Action action : getActions()) {
            MenuItem menuItem = menu.findItem(action.getResourceId());
            if (menuItem != null) {
                action.to(menuItem);
            }
        }
    }

    @Override
    public void dispose() {
        eventBus.detach();
        // Iterates over a snapshot, so the map may change while actions dispose themselves.
        for (Entry entry : new ArrayList<>(actions.values())) {
            if (entry.action instanceof Disposeable) {
                ((Disposeable) entry.action).dispose();
            }
        }
        this.actions.clear();
    }

    @Override
    public void onEventBusEvent(EventBus.Event event) {
        // The event id is used as the action's resource id. For a model change, the event's DTO is
        // handed to bind. Other event names are ignored.
        switch (event.getName()) {
            case "event.core.actionManager.actionPerformed":
                callAction(event.getId());
                break;

            case "event.core.actionManager.modelChanged":
                Action action = this.getAction(event.getId());
                if (action != null) {
                    action.bind(event.getDto());
                }
                break;
        }
    }

    private void attachToEventBusIfNecessary() {
        // An empty manager stays detached, even after onStart.
        if (this.actions.size() > 0 && !eventBus.isAttached()) {
            eventBus.attach();
        }
    }

    public void onStart() {
        attachToEventBusIfNecessary();
    }

    public void onStop() {
        eventBus.detach();
    }

    public void onDestroy() {

    }

    class Entry {

        int sort;
        Action action;
        Entry(Action action, int sort) {
            this.action = action;
            this.sort = sort;
        }

    }

    class EntryComparator implements Comparator<Entry> {

        @Override
        public int compare(Entry o1, Entry o2) {
            // Sorts are small non-negative counters, so subtraction cannot overflow here.
            return o1.sort - o2.sort;
        }

    }

}
