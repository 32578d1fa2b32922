/*
 * Follows vertical scrolling of one RecyclerView and reports each change of the item position it
 * watches. bind attaches the listener, keeps the layout manager and passes its span count to
 * onBoundRecyclerView. onScrolled then measures the visible position on each vertical move and
 * calls onLastVisibleItemPositionChanged with the new and previous values. reset rebinds the same
 * view before calling onReset, so onReset has the last word over state set on binding.
 */
package ch.srf.android.component.util.recyclerview;

import android.os.Handler;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import ch.srf.android.core.helper.LogHelper;

public abstract class AbstractScrollAdapter extends RecyclerView.OnScrollListener {

    protected RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private int lastVisibileItemPosition;
    private Handler handler = new Handler();

    /**
     * Detaching from the earlier view keeps one adapter from listening to two lists. The layout
     * manager is read only here, so it must be set on the RecyclerView before binding.
     */
    public final void bind(RecyclerView recyclerView) {
        if(this.recyclerView != null)
            this.recyclerView.removeOnScrollListener(this);
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(this);
        this.layoutManager = this.recyclerView.getLayoutManager();
        // Linear managers count as one span, while a three-column grid gives 3.
        int spanCount = 1;
        if (layoutManager instanceof GridLayoutManager)
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        else if (layoutManager instanceof StaggeredGridLayoutManager)
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        onBoundRecyclerView(this.recyclerView, spanCount);
    }

    public boolean isBound() {
        return recyclerView != null;
    }

    public final void unbind() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(this);
            recyclerView = null;
        }
        // Runs even when nothing was bound. The kept layout manager still feeds getItemCount
        // afterwards.
        onUnbound();
    }

    public final void reset() {
        if (recyclerView != null)
            bind(recyclerView);
        onReset();
    }

    protected abstract void onBoundRecyclerView(RecyclerView recyclerView, int spanCount);

    protected void onUnbound() { }

    protected void onReset() { }

    protected abstract void onLastVisibleItemPositionChanged(int itemPosition, int previousItemPosition);

    protected int getItemCount() {
        return this.layoutManager != null ? this.layoutManager.getItemCount() : 0;
    }

    /**
     * Scrolling up reports the first completely visible item and scrolling down the last, so the
     * value follows the edge the list moves toward. Staggered grids ignore the direction and take
     * the highest position any span shows, even partly.
     */
    private int getLastVisibleItemPosition(boolean initiatorIsUp) {
        int lastVisibleItemPosition = 0;
        if(layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        }
        else if(layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = initiatorIsUp ? ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() : ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        }
        else if(layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = initiatorIsUp ? ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() : ((GridLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
        }
        return lastVisibleItemPosition;
    }

    /**
     * Takes the maximum of the span positions: 7, 9 and 8 give 9, and an empty array gives 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for(int i = 0; i < lastVisibleItemPositions.length; i++) {
            if(i == 0)
                maxSize = lastVisibleItemPositions[i];
            else if(lastVisibleItemPositions[i] > maxSize)
                maxSize = lastVisibleItemPositions[i];
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if(dy != 0) {
            int itemPosition = this.getLastVisibleItemPosition(dy < 0);
            // NO_POSITION and unchanged positions raise nothing. The field updates after the
            // callback, so the callback receives the old value, and it stays put while isEnabled
            // is false.
            if(this.isEnabled() && itemPosition != RecyclerView.NO_POSITION && this.lastVisibileItemPosition != itemPosition) {
                LogHelper.log(this, LogHelper.VERBOSE, "item position: {0}", itemPosition);
                onLastVisibleItemPositionChanged(itemPosition, this.lastVisibileItemPosition);
                this.lastVisibileItemPosition = itemPosition;
            }
        }
    }

    protected boolean isEnabled() {
        return true;
    }

}
