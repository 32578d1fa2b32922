/*
 * Creates list adapters for a menu and tracks which menu item is selected, reporting changes on
 * its own event bus and into the analytics context. The inner Adapter flattens the items of a
 * MenuAdapter down to a given depth and renders them through view holders that subclasses create.
 * It sends both clicks and MenuAdapter property changes into setSelected, the only place where the
 * selection is assigned. setSelected pushes cancelled, changed or touched events and rewrites the
 * analytics levels from the breadcrumbs of the old and new items. Subclasses supply the view
 * holders, view types, enabled state and the adapter that create hands out.
 */
package ch.srf.android.newsapp.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsContext;
import ch.srf.android.bean.BeanContext;
import ch.srf.android.core.accessibility.AccessibilityContext;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.AbstractLifeCycleHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractMenuFactory<T extends ListAdapter, S extends AbstractMenuFactory.ViewHolder> extends AbstractLifeCycleHelper implements BeanContext.BeanFactory<T>, EventBus.Consumer, ContextAware {

	private MenuItem selectedItem;
	private EventBus eventBus;

	AbstractMenuFactory() {
		// The bus is created with this factory as its consumer and attached right away, before any
		// selection can push events.
		this.eventBus = new EventBus(this).attach();
	}

	/**
	 * Holds one menu row view and stores itself as that view's tag under R.id.tag_viewholder.
	 * getView reads the tag back to recycle rows, and onItemClick reads it to find the clicked
	 * model.
	 */
	public static class ViewHolder {

		protected View itemView;
		private ListView listView;
		protected MenuItem model;
		protected ResourceHelper resourceHelper;
		protected int position;
		protected boolean selected;

		public ViewHolder(@NonNull final View itemView) {
			this.itemView = itemView;
			this.itemView.setTag(R.id.tag_viewholder, this);
			resourceHelper = ContextUtil.getResourceHelper(itemView.getContext());
		}

		/**
		 * Mirrors the selection into both the ListView's checked state at the stored position and
		 * the row's activated state. The position must therefore be set first, as getView does.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
			if (listView != null) {
				listView.setItemChecked(position, selected);
			}
			itemView.setActivated(selected);
		}

		public void setPosition(int position) {
			this.position = position;
		}

		void setListView(ListView listView) {
			this.listView = listView;
		}

		public void bind(MenuItem model) {
			this.model = model;
		}

		public MenuItem getModel() {
			return model;
		}

		@NonNull
		public View getItemView() {
			return itemView;
		}

		public boolean isSelected() {
			return selected;
		}
	}

	/**
	 * A position of -1 marks a selection coming from the MenuAdapter's "selected" property, while
	 * clicks pass 0. Example: with A selected and B clicked, the selection becomes B, A's
	 * analytics levels are cleared and B's are set, and then cancelled(A) and changed(B) are
	 * pushed.
	 */
	final void setSelected(MenuItem menuItem, int position) {
		if (position == -1 && menuItem.equals(selectedItem)) {
			// re-selecting the already selected item only reports a touch
			eventBus.push("event.core.menu.menuItemTouched", menuItem, position);
			return;
		}
		MenuItem beforeSelectedItem = getSelectedItem();
		// Non-selectable items leave the current selection untouched and only report a touch.
		if (menuItem.isSelectable()) {
			this.selectedItem = menuItem;
			updateAnalyticsContext(getSelectedItem(), beforeSelectedItem);

			// The cancelled event for the previous item is pushed before the changed event for the
			// new one. When nothing was selected before, only changed is pushed.
			if (beforeSelectedItem != null) {
				eventBus.push("event.core.menu.menuItemCancelled", beforeSelectedItem, position);
			}
			eventBus.push("event.core.menu.menuItemChanged", menuItem, position);
		} else {
			eventBus.push("event.core.menu.menuItemTouched", menuItem, position);
		}
	}

	MenuItem getSelectedItem() {
		return selectedItem;
	}

	EventBus getEventBus() {
		return eventBus;
	}

	protected LayoutInflater getLayoutInflater(Context context) {
		return LayoutInflaterBuilder.getDefault(context).build();
	}

	/**
	 * Serves a flattened snapshot of the MenuAdapter's items. It registers as a property listener
	 * so that an "items" change rebuilds the snapshot and a "selected" change goes to setSelected.
	 */
	public class Adapter extends BaseAdapter implements AdapterView.OnItemClickListener, PropertyChangeListener {
		private MenuAdapter menuAdapter;
		private int level;
		private List<MenuItem> menuItems;

		@SuppressLint("UseSparseArrays")
		Adapter(MenuAdapter adapter, int level) {
			this.level = level;
			this.menuAdapter = adapter;
			this.menuAdapter.addPropertyChangeListener(this);

			this.menuItems = flatten(this.menuAdapter.getItems(), this.level, 0);
		}

		/**
		 * Depth-first: each item is followed directly by its descendants down to the given level.
		 * With level 1, items A (children A1, A2) and B give A, A1, A2, B, and A1's children are
		 * left out because currentLevel 1 is not below 1. Level 0 yields only top-level items.
		 */
		List<MenuItem> flatten(Collection<MenuItem> menuItems, int level, int currentLevel) {
			List<MenuItem> flatMenuItems = new ArrayList<MenuItem>();
			for (MenuItem item : menuItems) {
				flatMenuItems.add(onPrepare(item));
				if (currentLevel < level && item.getChildren() != null) {
					flatMenuItems.addAll(flatten(item.getChildren(), level, currentLevel + 1));
				}
			}
			return flatMenuItems;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.tag_viewholder);
			// Clicks pass position 0 rather than -1, so clicking the already selected item takes
			// the full selection path instead of the touch-only shortcut.
			setSelected(viewHolder.getModel(), 0);
		}

		@Override
		public boolean isEnabled(int position) {
			return AbstractMenuFactory.this.isMenuItemEnabled(getItem(position));
		}

		@Override
		public int getViewTypeCount() {
			return AbstractMenuFactory.this.getMenuItemViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return AbstractMenuFactory.this.getMenuItemViewType(getItem(position));
		}

		@Override
		public final View getView(int pos, View convertView, ViewGroup parent) {
			final MenuItem item = getItem(pos);
			ViewHolder viewHolder = null;
			View view = null;

			// A recycled view is reused only if it carries a view holder tag; otherwise the
			// subclass creates a new holder.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);
			}

			if (viewHolder == null) {
				viewHolder = onCreateViewHolder(pos, item, parent);
			}

			if (parent instanceof ListView) {
				viewHolder.setListView((ListView) parent);
			}

			viewHolder.bind(item);
			viewHolder.setPosition(pos);
			// Selection is recomputed on every bind, so a recycled holder never keeps the
			// highlight of the row it showed before.
			if (getSelectedItem() != null && getSelectedItem().equals(item)) {
				viewHolder.setSelected(true);
			} else {
				viewHolder.setSelected(false);
			}
			view = viewHolder.itemView;
			AccessibilityContext.assembleContentDescription(view);
			return view;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public MenuItem getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// IDs come from each item's hashCode, so items with equal hashes share an ID.
			return menuItems.get(position).hashCode();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("items".equals(evt.getPropertyName())) {
				this.menuItems = flatten(menuAdapter.getItems(), this.level, 0);
				// Tells the list to query the count and views again after the snapshot is
				// replaced.
				notifyDataSetChanged();
			} else if ("selected".equals(evt.getPropertyName())) {
				setSelected((MenuItem) evt.getNewValue(), -1);
			}
		}
		
		/**
		 * Hook for Adapter subclasses to swap or adjust each item during flattening; the default
		 * keeps the item as it is.
		 */
		protected MenuItem onPrepare(MenuItem item) {
			return item;
		}

	}

	protected abstract S onCreateViewHolder(int pos, MenuItem item, ViewGroup viewGroup);

	protected abstract int getMenuItemViewType(MenuItem menuItem);

	protected abstract int getMenuItemViewTypeCount();

	protected abstract boolean isMenuItemEnabled(MenuItem menuItem);

	protected abstract T onCreateAdapter(BeanContext beanContext, Context context);

	@Override
	public T create(BeanContext beanContext, Context context) {
		return onCreateAdapter(beanContext, context);
	}

	@Override
	public void onEventBusEvent(EventBus.Event event) {
	}

	/**
	 * Old and new are the same item here, so the clearing branch in updateAnalyticsContext is
	 * skipped and only the current levels are written again.
	 */
	@Override
	protected void onActivityResumed() {
		// refresh the analytics levels for the current selection
		updateAnalyticsContext(getSelectedItem(), getSelectedItem());
	}


	/**
	 * Levels come from getLevel(false) of each breadcrumb item. Clearing runs before setting, so
	 * ancestors shared by the old and new selections end up with the new titles rather than null.
	 */
	private void updateAnalyticsContext(MenuItem newSelectedItem, MenuItem oldSelectedItem) {
		AnalyticsContext analyticsContext = Srf.Configuration.getAnalyticsContext();
		// clear the levels of the previous selection
		if (oldSelectedItem != null && !oldSelectedItem.equals(newSelectedItem)) {
			List<MenuItem> breadcrumb = oldSelectedItem.getBreadcrumb();
			for (MenuItem menuItem : breadcrumb) {
				analyticsContext.setLevel(menuItem.getLevel(false), null);
			}
		}

		// set the levels of the current selection
		if (newSelectedItem != null) {
			List<MenuItem> breadcrumb = newSelectedItem.getBreadcrumb();
			for (MenuItem menuItem : breadcrumb) {
				analyticsContext.setLevel(menuItem.getLevel(false), toString(menuItem));
			}
		}
	}

	/**
	 * A non-zero resource id takes precedence over the plain title and is resolved through the
	 * ResourceHelper for the current context.
	 */
	private String toString(MenuItem menuItem) {
		ResourceHelper resourceHelper = ContextUtil.getResourceHelper(getContext());
		String title = menuItem.getTitle();
		if (menuItem.getResourceId() != 0) {
			title = resourceHelper.getString(menuItem.getResourceId());
		}
		return title;
	}

}
