/*
 * Loads pages of data on demand as the user scrolls a RecyclerView toward its end. When the
 * watched position comes within visibleThreshold items of the item count, loadNext asks the OnLoad
 * callback for the next page and passes this adapter as the callback. The loading flag then blocks
 * further requests until onSuccess advances the page counter. Binding scales the threshold by the
 * span count and starts at page 0, while reset sets page -1 and calls the OnReset hook.
 */
package ch.srf.android.component.util.recyclerview;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.intf.callback.PreparableCallback;
import ch.srf.android.core.util.ContextUtil;

public class InfiniteScrollAdapter<T> extends AbstractScrollAdapter implements PreparableCallback<T> {

    private int currentPage = -1;
    private int visibleThreshold = 5;
    private final int baseVisibleThreshold = visibleThreshold;
    private boolean loading = false;
    private OnLoad<T> onLoad;
    private Callback2.Response<T> onSuccess;
    private Callback2.Error onError;
    private OnReset onReset;
    private Callback2.Response<T> onPrepare;

    public interface OnLoad<T> {

        /**
         * Returns whether a load started. True keeps loading set, so no second request goes out
         * before the callback answers.
         */
        boolean onLoad(int currentPage, Callback<T> callback);
    }

    public interface OnReset<T> {

        void onReset();
    }

    public InfiniteScrollAdapter(@NonNull OnLoad<T> onLoad) {
        this.onLoad = onLoad;
    }

    public InfiniteScrollAdapter<T> onSuccess(@NonNull Callback2.Response<T> onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public InfiniteScrollAdapter<T> onError(@NonNull Callback2.Error onError) {
        this.onError = onError;
        return this;
    }

    public InfiniteScrollAdapter<T> onReset(@NonNull OnReset onReset) {
        this.onReset = onReset;
        return this;
    }

    public void loadNext() {
        if(!loading && isEnabled())
            loading = onLoad.onLoad(getCurrentPage() + 1, this);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public void onSuccess(T result) {
        // The page counter advances and the loading flag clears even without a success handler.
        setCurrentPage(getCurrentPage() + 1);
        if(onSuccess != null) {
            onSuccess.handle(result);
        }
        loading = false;
    }

    @Override
    public void onError(Throwable throwable) {
        if(onError != null) {
            onError.handle(throwable);
            loading = false;
        }
    }

    @Override
    public T onPrepare(T result) {
        return onPrepare != null ? onPrepare.handle(result) : result;
    }

    @Override
    public boolean isObsolete() {
        // An unbound adapter counts as obsolete; otherwise ContextUtil decides from the
        // RecyclerView's context.
        return isBound() ? ContextUtil.isObsolete(recyclerView.getContext()) : true;
    }

    @Override
    protected void onBoundRecyclerView(RecyclerView recyclerView, int spanCount) {
        // This multiplies the base value, so every bind, reset included, gives the same result.
        // With 3 spans, 5 becomes 15.
        visibleThreshold = baseVisibleThreshold * spanCount;
        currentPage = 0;
        loading = false;
    }

    @Override
    protected void onLastVisibleItemPositionChanged(int itemPosition, int previousItemPosition) {
        if(loading) return;
        // Loads when the position plus the threshold exceeds the count. With 20 items and
        // threshold 5, position 16 gives 21 and loads, while position 15 gives 20 and does not.
        if(itemPosition + visibleThreshold > getItemCount())
            this.loadNext();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Runs after reset has rebound, so it overrides the page 0 set in onBoundRecyclerView.
        currentPage = -1;
        loading = false;
        if(onReset != null)
            onReset.onReset();
    }
}
