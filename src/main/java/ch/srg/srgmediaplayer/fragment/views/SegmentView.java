package ch.srg.srgmediaplayer.fragment.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.srg.srgmediaplayer.fragment.adapters.PlayerSegmentAdapter;

/**
 * The horizontal list of a media's segments, revealed and collapsed with the player controls.
 */
public class SegmentView extends RecyclerView {

    public interface Listener {
        /**
         * A touch on the list, so its owner can keep the controls shown while the user browses.
         */
        void onSegmentTouchEvent(MotionEvent ev);
    }

    @Nullable
    private Listener listener;

    public SegmentView(@NonNull Context context) {
        this(context, null);
    }

    public SegmentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Shows the adapter's rows; the listener (null for none) hears touches on the list.
     */
    public void setup(@NonNull PlayerSegmentAdapter adapter, @Nullable Listener listener) {
        if (getAdapter() != adapter) {
            setAdapter(adapter);
        }
        this.listener = listener;
    }

    public void reveal() {
        setVisibility(VISIBLE);
    }

    public void collapse() {
        setVisibility(GONE);
    }

    /**
     * Brings the row of the current segment into view.
     */
    public void scrollToCurrentSegment() {
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof PlayerSegmentAdapter) {
            int index = ((PlayerSegmentAdapter) adapter).getCurrentSegmentIndex();
            if (index >= 0 && index < adapter.getItemCount()) {
                scrollToPosition(index);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onSegmentTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
