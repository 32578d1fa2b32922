/*
 * Hooks a view holder receives when attached, recycled and detached.
 */
package ch.srf.android.newsapp.adapter;

public interface StatefulViewHolder {
    void onAttached();
    void onRecycled();
    void onDetached();
}
