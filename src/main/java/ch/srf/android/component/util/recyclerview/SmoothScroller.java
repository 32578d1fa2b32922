/*
 * A LinearSmoothScroller with a chosen speed, used by the layout managers it builds for every
 * smooth scroll. newInstance returns an anonymous subclass whose speed comes from millisPerInch,
 * and with binds a RecyclerView so scroll vectors can come from its linear layout manager.
 * calculateDtToFit chooses between centring, a fixed offset from the start, or the library snap
 * rule.
 */
package ch.srf.android.component.util.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScroller extends LinearSmoothScroller {

    private boolean centerView;
    private int adjusting = -1;
    private int snap = -1;
    private RecyclerView recyclerView;
    private Context context;

    public static SmoothScroller newInstance(Context context) {
        return newInstance(context, 25);
    }

    public static SmoothScroller newInstance(Context context, float millisPerInch) {
        return new SmoothScroller(context) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Gives milliseconds per pixel. For example, 25 ms per inch on a 480 dpi screen
                // gives about 0.052 ms per pixel, so a larger millisPerInch scrolls slower.
                return millisPerInch / displayMetrics.densityDpi;
            }
        };
    }

    private SmoothScroller(Context context) {
        super(context);
        this.context = context;
    }

    public SmoothScroller with(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public LinearLayoutManager buildLinearLayoutManager() {
        return new LinearLayoutManager(context) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                // The same scroller instance runs every smooth scroll of this manager, and the
                // target position is set on it before it starts.
                setTargetPosition(position);
                startSmoothScroll(SmoothScroller.this);
            }
        };
    }

    public GridLayoutManager buildGridLayoutManager(int spans) {
        return new GridLayoutManager(context, spans) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                // Like the linear manager, this grid reuses the single enclosing scroller for each
                // call.
                setTargetPosition(position);
                startSmoothScroll(SmoothScroller.this);
            }
        };
    }

    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        // Moves the view centre onto the box centre. For example, a box from 0 to 1000 and a view
        // from 1200 to 1400 give 500 - 1300 = -800.
        if (this.centerView)
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2);
        // Aligns the view start with the box start, shifted by adjusting pixels.
        if (this.adjusting != -1)
            return boxStart - viewStart + this.adjusting;
        // Passes the snap field, -1 by default (SNAP_TO_START), to the library rule in place of
        // the caller's preference.
        return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, this.snap);
    }

    @Nullable
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // Gives null until with has bound a RecyclerView whose manager is a LinearLayoutManager,
        // grids included.
        return (this.recyclerView != null && this.recyclerView.getLayoutManager() instanceof LinearLayoutManager) ? ((LinearLayoutManager)this.recyclerView.getLayoutManager()).computeScrollVectorForPosition(targetPosition) : null;
    }
}
