/*
 * Handles expand and collapse clicks in a FastAdapter list: the controller acts as both the click
 * delegate and its own listener. A click on a child collapses that child's parent. A click on an
 * expanded top-level item collapses every other expanded item, may scroll, and then calls the
 * OnItemStateChanged callback. A click on a collapsed top-level item only calls the callback;
 * expanding is left to callers through expandItem. Every helper looks up the ExpandableExtension
 * and does nothing when the adapter has none.
 */
package ch.srf.android.newsapp.adapter.fastadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IExpandable;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.expandable.ExpandableExtension;

public class ExpandCollapseController<Item extends ExpandCollapseController.ExpandCollapseItem<? extends RecyclerView.ViewHolder> & IExpandable<? extends RecyclerView.ViewHolder>>
		extends OnItemClickDelegate<Item>
		implements OnItemClickDelegate.Listener<Item> {

	public interface ExpandCollapseItem<VH extends RecyclerView.ViewHolder> extends IExpandable<VH>, IItem<VH> {
	}

	public interface OnItemStateChanged<Item extends ExpandCollapseItem<? extends RecyclerView.ViewHolder> & IExpandable<? extends RecyclerView.ViewHolder>> {
		void onItemStateChanged(Item item, View view);
	}

	private OnItemStateChanged onItemStateChanged;

	public ExpandCollapseController(final OnItemStateChanged onItemStateChanged) {
		// The package-private super constructor leaves listener unset, so the controller points it
		// at itself and invoke ends up in onClick.
		this.listener = this;
		this.onItemStateChanged = onItemStateChanged;
	}

	/**
	 * Returns the item at the first position the extension reports as expanded. It returns null
	 * when there is no extension or nothing is expanded.
	 */
	public Item getFirstExpandedItem(FastAdapter<Item> fastAdapter) {
		ExpandableExtension<Item> expandableExtension = fastAdapter.getExtension(ExpandableExtension.class);
		Item item = null;
		if (expandableExtension != null) {
			int[] expandedItems = expandableExtension.getExpandedItems();
			if (expandedItems.length != 0) {
				item = fastAdapter.getItem(expandedItems[0]);
			}
		}
		return item;
	}

	public void expandItem(FastAdapter<Item> fastAdapter, int position) {
		ExpandableExtension<Item> expandableExtension = fastAdapter.getExtension(ExpandableExtension.class);

		if (expandableExtension != null) {
			Item clickedItem = fastAdapter.getItem(position);
			// Missing items and items that are already expanded are skipped, so calling this again
			// on the same position does nothing.
			if (clickedItem != null && !clickedItem.isExpanded()) {
				expandableExtension.expand(position, true);
			}
		}
	}


	public void collapseItem(FastAdapter<Item> fastAdapter, Item item) {
		collapseItem(fastAdapter, fastAdapter.getPosition(item));
	}

	public void collapseItem(FastAdapter<Item> fastAdapter, int position) {
		ExpandableExtension<Item> expandableExtension = fastAdapter.getExtension(ExpandableExtension.class);

		if (expandableExtension != null) {
			Item clickedItem = fastAdapter.getItem(position);
			if (clickedItem != null) {
				if (clickedItem.isExpanded()) {
					expandableExtension.collapse(position, true);
				}
			}
		}
	}

	@Override
	public final boolean onClick(View view, FastAdapter<Item> fastAdapter, Item item, int clickPosition) {
		if (item.getParent() != null) {
			// A click on a child closes its group. The state callback is not called for child
			// clicks.
			collapseItem(fastAdapter, (Item) item.getParent());
		} else {
			if (item.isExpanded()) {
				// This must be checked before collapsing, because collapsing changes the expanded
				// positions it inspects.
				boolean isScrollToItemNeeded = isScrollToItemNeeded(fastAdapter);
				collapseAllItems(fastAdapter, item);
				if (isScrollToItemNeeded) {
					int firstPosition = fastAdapter.getPosition(item);
					// The clicked view's parent is cast to RecyclerView, so item views must be
					// direct children of the list.
					scrollToPositionIfPossible((RecyclerView) view.getParent(), firstPosition, clickPosition, fastAdapter.getItemCount());
				}
			}
			if (onItemStateChanged != null) {
				onItemStateChanged.onItemStateChanged(item, view);
			}
		}

		return true;
	}

	private void scrollToPositionIfPossible(RecyclerView parent, int firstPosition, int clickPosition, int itemCount) {
		// firstPosition is the item's position after the others have collapsed. If it equals the
		// click position, the list scrolls one row above (5 gives 4). Otherwise rows above it were
		// removed and the list scrolls two rows below (5 gives 7). Targets outside 0 to
		// itemCount-1 are dropped, so with no shift at position 0 the result, -1, causes no
		// scroll.
		int scrollTo = firstPosition + (((clickPosition - firstPosition) == 0) ? -1 : 2);
		if (scrollTo >= 0 && scrollTo < itemCount) {
			parent.scrollToPosition(scrollTo);
		}
	}

	private boolean isScrollToItemNeeded(final FastAdapter<Item> fastAdapter) {
		boolean isNeeded = false;
		ExpandableExtension<Item> expandableExtension = fastAdapter.getExtension(ExpandableExtension.class);
		if (expandableExtension != null) {
			int[] expandedItems = expandableExtension.getExpandedItems();
			// True only when exactly two positions are expanded and they are at most two apart,
			// for example 3 and 5, but not 3 and 6.
			if (expandedItems.length == 2 && Math.abs(expandedItems[0] - expandedItems[1]) <= 2) {
				isNeeded = true;
			}
		}
		return isNeeded;
	}

	private void collapseAllItems(FastAdapter<Item> fastAdapter, Item exception) {
		// The item count and the exception's position are read again on each pass, because each
		// collapse removes child rows and shifts the positions after it.
		for (int i = 0; i < fastAdapter.getItemCount(); i++) {
			if (i != fastAdapter.getPosition(exception)) {
				collapseItem(fastAdapter, i);
			}
		}
	}
}
