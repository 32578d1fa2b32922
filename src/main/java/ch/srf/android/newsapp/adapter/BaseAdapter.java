/*
 * Extends FastItemAdapter with wiring tied to one RecyclerView: attaching installs a
 * touch-listener delegate and attaches the adapter's event bus. While a delegate exists, received
 * events go to every visible child whose plain tag is an event consumer. Holders that implement
 * StatefulViewHolder get attach, detach and recycle callbacks. set merges a list into the current
 * items by position and stable ID. dispose tears down the delegate and event bus and disposes
 * AbstractItem items.
 */
package ch.srf.android.newsapp.adapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.item.AbstractItem;

import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.FastItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The app specific base adapter.
 */
public class BaseAdapter<Item extends IItem<? extends RecyclerView.ViewHolder>> extends FastItemAdapter<Item>
        implements EventBus.Consumer {
    /**
     * Set to false in the constructor and handed to each new delegate on attach.
     */
    private boolean pressedElevationSupportEnabled;
    /**
     * Exists only between attach and detach or dispose; null otherwise.
     */
    private RecyclerViewDelegate recyclerViewDelegate;
    /**
     * Created unattached; it is attached only once the adapter is attached to a RecyclerView.
     */
    private EventBus eventBus;

    public BaseAdapter() {
        super();
        this.pressedElevationSupportEnabled = false;
        this.eventBus = new EventBus(this);
    }

    /**
     * Clears the RecyclerView's adapter through the delegate, detaches and drops the event bus,
     * then disposes each AbstractItem; eventBus is null afterwards.
     */
    public void dispose() {
        if (recyclerViewDelegate != null) {
            recyclerViewDelegate.onDestroy();
            recyclerViewDelegate = null;
        }
        if (eventBus != null) {
            eventBus.detach();
            eventBus = null;
        }
        for (Item item : this.getAdapterItems()) {
            if(item instanceof  AbstractItem<?, ?>){
                ((AbstractItem<?, ?>)item).dispose();
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A new delegate is made for each attach and captures this RecyclerView and the current
        // elevation flag.
        recyclerViewDelegate = new RecyclerViewDelegate(recyclerView, pressedElevationSupportEnabled);
        recyclerView.addOnItemTouchListener(recyclerViewDelegate);
        // Attached after the delegate exists, so incoming events have somewhere to go.
        eventBus.attach();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        eventBus.detach();
        if (recyclerViewDelegate != null) {
            recyclerView.removeOnItemTouchListener(recyclerViewDelegate);
            recyclerViewDelegate = null;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof StatefulViewHolder) {
            StatefulViewHolder host = (StatefulViewHolder)holder;
            host.onAttached();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof StatefulViewHolder) {
            StatefulViewHolder host = (StatefulViewHolder)holder;
            host.onDetached();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof StatefulViewHolder) {
            StatefulViewHolder host = (StatefulViewHolder)holder;
            host.onRecycled();
        }
    }

    /**
     * getPosition returns -1 for an absent item; the result tells whether anything was removed.
     */
    public boolean remove(Item item) {
        int pos = getPosition(item);
        if (pos != -1) {
            remove(pos);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes the caller's list: processed entries are removed from it. Walking from start, each
     * item already present by stable ID is set at its own position; otherwise it replaces the
     * current item if they differ. Leftovers are set in place when present, or else appended.
     * Example: [A,B,C], set(1, [X,null,Y,Z]) with no ID matches: X replaces B, null keeps C, the
     * walk ends at the last position, and Y and Z are appended, giving [A,X,C,Y,Z].
     */
    public void set(int start, List<Item> items) {
        int i = start - 1;
        while (items.size() > 0 && i + 1 < getItemCount()) {
            i += 1;
            Item item = items.remove(0);
            if (item == null) {
                // skip nil
                continue;
            }
            int index = getAdapterPosition(item);
            if (index != -1) {
                if (i != index) {
                    if (LogHelper.isEnabled(LogHelper.WARN)) {
                        LogHelper.log(this, LogHelper.WARN, "set item with same stable ID to different index - expected: {0}, actual: {1}, item: {2}", i, index, item);
                    }
                }
                set(index, item);
                // Continuing from the matched position means the next item lands at index + 1.
                i = index;
            } else if (!getAdapterItem(i).equals(item)) {
                set(i, item);
            }
        }

        // Items past the end that already exist by stable ID are updated in place with a warning
        // instead of being added twice.
        List<Item> add = new ArrayList<>();
        for (Item newItem : items) {
            if (newItem == null) {
                continue;
            }
            int index = getAdapterPosition(newItem);
            if (index != -1) {
                set(index, newItem);
                if (LogHelper.isEnabled(LogHelper.WARN)) {
                    LogHelper.log(this, LogHelper.WARN, "add item with same stable ID - position: {0}, item: {1}", index, newItem);
                }
                continue;
            } else {
                add.add(newItem);
            }
        }
        // New items are added in one call.
        if (add.size() > 0) {
            this.add(add);
        }
    }


    //
    // EventBus.Consumer
    //
    @Override
    public void onEventBusEvent(EventBus.Event event) {
        // Events that arrive before attach or after detach or dispose are dropped.
        if (recyclerViewDelegate != null) {
            recyclerViewDelegate.provideEventBusEvent(event);
        }
    }

    /**
     * Helper that forwards event bus events to the children of the recycler view.
     * <p>
     * Furthermore this handler supports the handling of the elevation press effect.
     */
    static class RecyclerViewDelegate implements RecyclerView.OnItemTouchListener {
        RecyclerView recyclerView;
        boolean pressedElevationSupportEnabled;

        RecyclerViewDelegate(RecyclerView recyclerView, boolean pressedElevationSupportEnabled) {
            this.recyclerView = recyclerView;
            this.pressedElevationSupportEnabled = pressedElevationSupportEnabled;
        }

        /**
         * Checks each child's untagged getTag() value, not keyed tags, and forwards the event only
         * to consumers found there.
         */
        void provideEventBusEvent(EventBus.Event event) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTag() instanceof EventBus.Consumer) {
                    ((EventBus.Consumer) child.getTag()).onEventBusEvent(event);
                }
            }
        }

        /**
         * Clears the adapter on the RecyclerView, then drops the reference so it is not done
         * twice.
         */
        void onDestroy() {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
                recyclerView = null;
            }
        }

        /**
         * When enabled, each motion event is passed to the touch listener stored on the child
         * under the finger. Returning false always leaves normal RecyclerView handling in place,
         * so onTouchEvent below is not called for these gestures.
         */
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
            if (pressedElevationSupportEnabled) {
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if (child != null) {
                    View.OnTouchListener mListener = (View.OnTouchListener) child.getTag(R.id.srflib_layoutinflaterbuilder_onpressedelevationlistener);
                    if (mListener != null) {
                        mListener.onTouch(child, motionEvent);
                    }
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }
}
