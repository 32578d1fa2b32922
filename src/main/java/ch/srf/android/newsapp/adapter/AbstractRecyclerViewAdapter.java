/*
 * Provides a RecyclerView adapter over a synchronized item list, together with a base view holder
 * that binds models to views. setItems, addItems, removeItems and replaceItem update the list,
 * keep an optional identifier-to-position index in step, and send the matching RecyclerView
 * notifications. When a position is bound, the holder's bind method compares the new model with
 * the current one. On a change it runs onModelChange, refresh rules, all rules, a layout
 * customization and an accessibility description, in that order. Attach, detach and recycle
 * callbacks are passed on to holders, which record a state value and attach or detach their own
 * event bus.
 */
package ch.srf.android.newsapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.component.helper.ViewBindingHelper;
import ch.srf.android.core.accessibility.AccessibilityContext;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.core.util.ViewFinder;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.state.AbstractUiStateRule;
import ch.srf.android.newsapp.intf.Selectable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The AbstractRecyclerViewAdapter in combination with ViewHolder provides a consistent and easy to use {@link RecyclerView.Adapter}
 * which is able to handle data sets of the type S and creates view holder from the type T.
 * <p>
 * This adapter implementation offers the following extra functionality:
 * - send events to {@link ViewHolder} with an attached {@link EventBus}
 * - notify {@link ViewHolder} when they get attached, detached or recycled
 *
 * @param <S> type of the item data class
 * @param <T> type of the view holder class
 */
public class AbstractRecyclerViewAdapter<S, T extends AbstractRecyclerViewAdapter.ViewHolder> extends RecyclerView.Adapter<T> {
    /**
     * Optional identifier/position index; while it is null, every updateItemIndex call does
     * nothing.
     */
    private ItemIndex<S> itemIndex;
    /**
     * Always wrapped with Collections.synchronizedList, here and in non-strict setItems, so single
     * calls lock on the wrapper but sequences of calls such as size followed by get do not.
     */
    @NonNull
    private List<S> items;
    /**
     * Placeholder entries from the last setPreloadState call; it is cleared and refilled on each
     * call.
     */
    private List<S> preloadState;
    /**
     * Holders added on attach and removed on detach or recycle; its size is logged at debug level.
     */
    private List<T> attachedViewHolders;

    public AbstractRecyclerViewAdapter() {
        this(new ArrayList<>());
    }

    public AbstractRecyclerViewAdapter(@NonNull List<S> items) {
        // The caller's list is wrapped, not copied, so adapter edits write through to it until
        // setItems swaps in a new list.
        this.items = Collections.synchronizedList(items);
        preloadState = new ArrayList<>();
        attachedViewHolders = new ArrayList<>();
    }

    /**
     * Appends count references to the same template object, without touching existing items; for
     * example template T and count 3 adds [T, T, T] at the end and reports three inserted items,
     * while a count of zero or less adds nothing because addItems ignores an empty list.
     */
    public void setPreloadState(S template, int count) {
        if (LogHelper.isEnabled(LogHelper.DEBUG)) {
            LogHelper.log(this, LogHelper.DEBUG, "set preload state - template: {0}, count {1}", template, count);
        }
        preloadState.clear();
        for (int i = 0; i < count; i++) {
            preloadState.add(template);
        }
        addItems(preloadState);
    }

    /**
     * Create a new LayoutInflater.
     *
     * @param context Context to be used for the Layout Inflater.
     * @return New LayoutInflater instance.
     */
    public LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflaterBuilder.getDefault(context).build();
    }

    public S getItem(int position) {
        return items.get(position);
    }

    public List<S> getItems() {
        return items;
    }

    public void setItems(List<S> items) {
        setItems(items, 0);
    }

    public void setItems(List<S> items, int index) {
        setItems(items, index, false, true);
    }

    /**
     * Writes the given items over positions starting at index, one entry per position. A null
     * entry keeps the current item, entries past the end are appended with nulls dropped, and if
     * the input runs out first and trim is set the tail is cut. Strict mode applies each step
     * through replaceItem, addItems or removeItems with fine-grained notifications; otherwise a
     * copy is edited, swapped in, and refreshed at once. Example: [A,B,C,D], items [X,null], index
     * 1, trim true: B becomes X, C is kept, D is cut, giving [A,X,C].
     */
    public void setItems(List<S> items, int index, boolean strict, boolean trim) {
        // Copied so that remove(0) consumes a local queue, not the caller's list.
        List<S> queue = new ArrayList<>(items);
        // Working copy used only in non-strict mode; strict mode edits the live list instead.
        List<S> newItems = new ArrayList<>(getItems());
        // Taken before the loop; strict replaceItem keeps the size unchanged, so this bound stays
        // valid while replacing.
        int lastPos = getItemCount();
        int i = index;
        while (i < lastPos && queue.size() != 0) {
            S item = queue.remove(0);
            if (item == null) {
                // skip
            } else if (strict) {
                replaceItem(i, item);
            } else {
                // Remove then insert at the same index replaces the element in the copy without
                // notifying.
                newItems.remove(i);
                newItems.add(i, item);
            }
            i++;
        }
        if (queue.size() > 0) {
            // Nulls beyond the current end have no existing item to keep, so they are dropped
            // before appending.
            queue.removeAll(Collections.singletonList(null));
            if (strict) {
                addItems(queue);
            } else {
                newItems.addAll(queue);
            }
        } else if (trim && lastPos > i) {
            if (strict) {
                // Removes the half-open range from i up to, but not including, lastPos.
                removeItems(i, lastPos);
            } else {
                newItems = newItems.subList(0, i);
            }
        }
        // Strict mode has already notified per change, so the index rebuild and full data-set
        // refresh are done only for non-strict mode.
        if (!strict) {
            this.items = Collections.synchronizedList(newItems);
            updateItemIndex(this.items, 0);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends after the current last item and reports the range from the old size; for example 5
     * items plus 2 new ones reports an insertion at 5 with count 2. An empty list causes no
     * notification.
     */
    public void addItems(List<S> items) {
        if (items.size() > 0) {
            int startIndex = this.items.size();
            this.items.addAll(items);
            updateItemIndex(items, startIndex);
            notifyItemRangeInserted(startIndex, items.size());
        }
    }

    /**
     * Removes the half-open range [startIndex, lastIndex), walking backwards so earlier indices do
     * not shift during removal; removeItems(2, 5) removes positions 4, 3 and 2, then reports 3
     * items removed at 2.
     */
    public void removeItems(int startIndex, int lastIndex) {
        for (int i = lastIndex - 1; i >= startIndex; i--) {
            S item = items.remove(i);
            updateItemIndex(item, i, true);
        }
        notifyItemRangeRemoved(startIndex, lastIndex - startIndex);
    }

    /**
     * Stores the new item only when it differs by equals, reporting a removal and an insertion at
     * the same position. It returns the previous item whether or not it was replaced.
     */
    public S replaceItem(int index, S newItem) {
        S oldItem = items.get(index);
        if (!oldItem.equals(newItem)) {
            items.set(index, newItem);
            updateItemIndex(newItem, index, false);
            notifyItemRemoved(index);
            notifyItemInserted(index);
        }
        return oldItem;
    }

    private void updateItemIndex(List<S> items, int startIndex) {
        if (itemIndex != null) {
            itemIndex.put(items, startIndex);
        }
    }

    /**
     * deem true drops the index entry for the item at that position; false adds or overwrites it.
     */
    private void updateItemIndex(S item, int index, boolean deem) {
        if (itemIndex != null) {
            if (deem) {
                itemIndex.remove(item, index);
            } else {
                itemIndex.put(item, index);
            }
        }
    }

    //
    // RecyclerView.Adapter
    //
    @Override
    public void onBindViewHolder(T holder, int position) {
        // Times the bind and logs it with the holder's class name; the holder decides whether the
        // model actually changed.
        Profiler profiler = new Profiler().start();
        holder.bind(items.get(position));
        profiler.out("bind view holder [class: {0}]", holder.getClass().getSimpleName()).stop();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull T holder) {
        // The holder gets onAttached, which sets state 0 and re-attaches its event bus, before
        // being tracked.
        super.onViewAttachedToWindow(holder);
        holder.onAttached();
        attachedViewHolders.add(holder);
        if (LogHelper.isEnabled(LogHelper.DEBUG)) {
            LogHelper.log(this, LogHelper.DEBUG, "attach view holder - count: {0}", attachedViewHolders.size());
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull T holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetached();
        attachedViewHolders.remove(holder);
        if (LogHelper.isEnabled(LogHelper.DEBUG)) {
            LogHelper.log(this, LogHelper.DEBUG, "detach view holder - count: {0}", attachedViewHolders.size());
        }
    }

    @Override
    public void onViewRecycled(@NonNull T holder) {
        super.onViewRecycled(holder);
        holder.onRecycled();
        // Recycling also drops the holder from the attached list, in case it is recycled without a
        // detach first.
        attachedViewHolders.remove(holder);
        if (LogHelper.isEnabled(LogHelper.DEBUG)) {
            LogHelper.log(this, LogHelper.DEBUG, "detach view holder - count: {0}", attachedViewHolders.size());
        }
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    /**
     * Pairs a UI state rule with the flag bits that decide which applyRules passes run it.
     */
    static class StateRuleEntry {
        AbstractUiStateRule rule;
        int flags;

        StateRuleEntry(AbstractUiStateRule rule, int flags) {
            this.rule = rule;
            this.flags = flags;
        }
    }

    /**
     * Keeps a two-way mapping between item identifiers and their positions.
     */
    public static abstract class ItemIndex<T> {
        /**
         * identifiers maps position to identifier and positions maps identifier to position; put
         * and remove update both maps together.
         */
        Map<Integer, String> identifiers = new HashMap<>();
        Map<String, Integer> positions = new HashMap<>();

        /**
         * Indexes the items at consecutive positions starting at startIndex; for example 3 items
         * from 4 go to 4, 5 and 6.
         */
        public void put(List<T> items, int startIndex) {
            for (int i = 0; i < items.size(); i++) {
                put(items.get(i), i + startIndex);
            }
        }

        /**
         * Drops the mapping only if the identifier recorded at index equals the item's identifier;
         * otherwise it leaves both maps unchanged and logs a warning. A null item is ignored.
         */
        public void remove(T item, int index) {
            if (item == null) {
                return;
            }
            String thisIdentifier = identifiers.get(index);
            String thatIdentifier = getIdentifier(item);
            if (thisIdentifier != null && thisIdentifier.equals(thatIdentifier)) {
                identifiers.remove(index);
                positions.remove(thisIdentifier);
            } else if (LogHelper.isEnabled(LogHelper.WARN)) {
                LogHelper.log(this, LogHelper.WARN, "item with different id at: {0} ({1} != {2}", index, thisIdentifier, thatIdentifier);
            }
        }

        /**
         * A null item is ignored; otherwise both directions are overwritten for this index and
         * identifier.
         */
        public void put(T item, int index) {
            if (item == null) {
                return;
            }
            String identifier = getIdentifier(item);
            identifiers.put(index, identifier);
            positions.put(identifier, index);
        }

        protected abstract String getIdentifier(T item);
    }

    /**
     * @param <K> type of the underlying model data
     */
    public static abstract class ViewHolder<K> extends RecyclerView.ViewHolder implements EventBus.Consumer, StatefulViewHolder, Selectable {
        /**
         * Stays null until the first bind.
         */
        @Nullable
        protected K model;
        /**
         * Lifecycle marker set by the callbacks below: 0 attached, 1 detached, 2 recycled.
         */
        protected int state;
        /**
         * Runnables rerun on a configuration-change event, collected from the item view in the
         * constructor and from children looked up through findView.
         */
        private List<Runnable> customize;
        protected List<StateRuleEntry> stateRules;
        protected ViewBindingHelper viewBindingHelper;
        /**
         * Stays null when the holder is built with attachEventBus false, so the lifecycle
         * callbacks skip it.
         */
        private EventBus eventBus;

        public ViewHolder(@NonNull View itemView) {
            this(itemView, true);
        }

        /**
         * Creates and attaches a per-holder event bus unless told not to, stores the holder on its
         * item view under tag_viewholder, and records any customization runnable already tagged on
         * the view.
         */
        public ViewHolder(@NonNull View itemView, boolean attachEventBus) {
            super(itemView);
            customize = new ArrayList<>();
            stateRules = new ArrayList<>();
            viewBindingHelper = new ViewBindingHelper();
            if (attachEventBus) {
                eventBus = new EventBus(this).attach();
            }
            itemView.setTag(R.id.tag_viewholder, this);
            // Looking for possible customization of this view holder
            Runnable customizeRunnable = (Runnable) itemView.getTag(R.id.srflib_tag_custom_chain);
            if (customizeRunnable != null) {
                customize.add(customizeRunnable);
            }
        }

        /**
         * Returns null when there is no item view.
         */
        public Context getContext(){
            return itemView != null
                    ? itemView.getContext()
                    : null;
        }

        /**
         * Runs only rules whose flags include bit 2.
         */
        public void onRefresh() {
            applyRules(2);
        }

        /**
         * Runs only rules whose flags include bit 1; used by bind when an equal model is bound
         * again.
         */
        public void onNotifyModelUnchanged() {
            applyRules(1);
        }

        public abstract void onModelChange(@Nullable K modalNew, @Nullable K modelOld);

        public View getItemView(){
            return itemView;
        }

        @Nullable
        public K getModel() {
            return model;
        }

        /**
         * updateWatchers runs on both paths. An equal model only triggers onNotifyModelUnchanged.
         * Otherwise the model is stored before onModelChange, so getModel already returns the new
         * one, and each later step is timed separately.
         */
        public final void bind(@NonNull K model) {
            updateWatchers(model);
            // On the first bind this.model is null, and equals(null) is false, so the first bind
            // always takes the full change path.
            if (model.equals(this.model)) {
                onNotifyModelUnchanged();
            } else {
                K oldModel = this.model;
                this.model = model;
                Profiler profiler = new Profiler().start();
                onModelChange(this.model, oldModel);
                profiler.out("view holder model change - model: {0}", model).limit(10).stop();
                profiler.start();
                // applyRules() below uses flags 0, which every entry matches, so rules flagged
                // with bit 2 run twice on a change: here and again in the full pass.
                onRefresh();
                profiler.out("view holder refresh").limit(5).stop();
                profiler.start();
                applyRules();
                profiler.out("view holder load ui state rules").limit(10).stop();
                // Looking for possible changes in layout which need to be applied after the refresh
                profiler.start();
                // Read from the item view tag again and run after the rules, so any layout changes
                // it makes are applied last.
                Runnable customizeRunnable = (Runnable) getItemView().getTag(R.id.srflib_tag_custom_chain);
                if (customizeRunnable != null) {
                    customizeRunnable.run();
                }
                profiler.out("view holder load custom chain").limit(2).stop();

                profiler.start();
                // Built after all content and rule updates, so the description reflects the final
                // view state.
                AccessibilityContext accessContext = getAccessibilityContext();
                if(accessContext != null){
                    accessContext.assembleAccessibilityDescription(getItemView());
                }
                profiler.out("assemble accessibility description")
                        .limit(1).stop();
            }
        }

        @Nullable
        private AccessibilityContext getAccessibilityContext() {
            View itemView = getItemView();
            return (AccessibilityContext) itemView.getTag(R.id.srflib_tag_accessible_context);
        }

        @Override
        public void onAttached() {
            // Attaching re-attaches the event bus detached by an earlier detach or recycle.
            state = 0;
            if (eventBus != null) {
                eventBus.attach();
            }
        }

        @Override
        public void onDetached() {
            state = 1;
            if (eventBus != null) {
                eventBus.detach();
            }
        }

        @Override
        public void onRecycled() {
            state = 2;
            if (eventBus != null) {
                eventBus.detach();
            }
        }

        /**
         * Flags 0 match only the full applyRules() pass in bind, not the refresh or unchanged
         * passes.
         */
        public void addUiStateRule(AbstractUiStateRule rule) {
            addUiStateRule(rule, 0);
        }

        public void addUiStateRule(AbstractUiStateRule rule, int flags) {
            stateRules.add(new StateRuleEntry(rule, flags));
        }

        protected void applyRules() {
            applyRules(0);
        }

        /**
         * An entry runs when its flags contain every requested bit: flags 3 runs in passes 0, 1
         * and 2, while flags 2 runs in 0 and 2 but not 1. Nothing runs while model is null, and
         * each matching rule must also report isApplicable.
         */
        protected void applyRules(int flags) {
            for (StateRuleEntry entry : stateRules) {
                if (model != null) {
                    if ((entry.flags & flags) == flags) {
                        if (entry.rule.isApplicable(this, model)) {
                            entry.rule.apply(this, model);
                        }
                    }
                }
            }
        }

        /**
         * For each rule, any watched object equal to the incoming model is unwatched and the
         * incoming instance is watched in its place.
         */
        private void updateWatchers(@NonNull K model) {
            for (StateRuleEntry entry : stateRules) {
                for (Object watch : entry.rule.getWatches()) {
                    if (watch == null) {
                        continue;
                    }
                    if (watch.equals(model)) {
                        entry.rule.unwatch(watch).watch(model);
                    }
                }
            }
        }

        @Override
        public void onEventBusEvent(EventBus.Event event) {
            // Only the configuration-changed event is handled, by rerunning every collected
            // customization; all other events are ignored.
            switch (event.getName()) {
                case "event.core.activity.configurationChanged": {
                    for (Runnable customization : customize) {
                        customization.run();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

        protected TextView bindTextView(@NonNull TextView view, @Nullable String text) {
            return viewBindingHelper.bindTextView(view, text);
        }

        protected TextView findTextView(@IdRes int id) {
            return (TextView) findView(id);
        }

        /**
         * Finds the view with the id and looks for an ImageView under it through ViewFinder; it
         * returns null when no view has that id.
         */
        protected ImageView findImageView(@IdRes int id) {
            View parent = findView(id);
            if (parent != null) {
                ViewFinder<ImageView> finder = new ViewFinder<>(parent, ImageView.class);
                return finder.findChild();
            }
            return null;
        }

        /**
         * Any customization runnable tagged on the found child is added to customize, so it reruns
         * on configuration changes; a missing id returns null and adds nothing.
         */
        protected View findView(@IdRes int id) {
            View child = itemView.findViewById(id);
            if (child != null) {
                Runnable customizeRunnable = (Runnable) child.getTag(R.id.srflib_tag_custom_chain);
                if (customizeRunnable != null) {
                    customize.add(customizeRunnable);
                }
            }
            return child;
        }

        /**
         * Always reports not selected.
         */
        @Override
        public boolean isSelected() {
            return false;
        }
    }
}
