/*
 * Holds the top-level menu items in a list, indexes every item with a non-zero resource id in
 * their subtrees, and tracks the selected item. Each change is announced through a java.beans
 * PropertyChangeSupport as an "items" or "selected" property change event. Each item stores its
 * list position when it is added, and replaceItem later relies on that stored index to swap the
 * item in place. The nested observer rebuilds the children of the apps group item from a list of
 * external apps and sends the result through replaceItem, so that group must already be indexed
 * under its resource id.
 */
package ch.srf.android.newsapp.menu;

import ch.srf.android.core.intf.support.PropertyChangeSupport;
import ch.srf.android.eco.SrfApp;
import ch.srf.android.eco.entity.ExternalApp;
import ch.srf.android.eco.observer.AbstractExternalAppsObserver;
import ch.srf.android.newsapp.R;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;

public class MenuAdapter implements PropertyChangeSupport {

	private java.beans.PropertyChangeSupport propertyChangeSupport;
	private ExternalAppItemsObserver externalAppItemsObserver = new ExternalAppItemsObserver();
	private List<MenuItem> items = new ArrayList<MenuItem>();
	/**
	 * Maps resource ids to items at any depth. It is filled by updateResourceIndex and cleared
	 * only by setItems.
	 */
	private Map<Integer, MenuItem> resourceIndex = new HashMap<Integer, MenuItem>();
	private MenuItem selected;

	public MenuAdapter() {
		propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
	}

	public ExternalAppItemsObserver getExternalAppItemsObserver() {
		return externalAppItemsObserver;
	}

	/**
	 * Clears the list and the id index before appending, so the new items are numbered from 0 and
	 * addItems fires a single "items" event.
	 */
	public void setItems(Collection<MenuItem> menuItems) {
		items.clear();
		resourceIndex.clear();
		addItems(menuItems);
	}

	/**
	 * Walks the subtree depth first and registers each item whose id is non-zero, since 0 means no
	 * id. A later item with the same id overwrites the earlier entry.
	 */
	private void updateResourceIndex(MenuItem root) {
		if (root.getResourceId() != 0) {
			resourceIndex.put(root.getResourceId(), root);
		}
		if (root.hasChildren()) {
			for (MenuItem child : root.getChildren()) {
				updateResourceIndex(child);
			}
		}
	}

	public void addItems(Collection<MenuItem> menuItems) {
		new ArrayList<MenuItem>(getItems());
		for (MenuItem menuItem : menuItems) {
			// The index is read before the add, so it equals the item's position: adding to a list
			// of 3 gives index 3.
			menuItem.setIndex(items.size());
			items.add(menuItem);
			updateResourceIndex(menuItem);
		}
		// With null as the old value the event always fires, even though the same list object is
		// reported each time.
		propertyChangeSupport.firePropertyChange("items", null, getItems());
	}

	public void addItem(MenuItem menuItem) {
		menuItem.setIndex(items.size());
		items.add(menuItem);
		updateResourceIndex(menuItem);
		propertyChangeSupport.firePropertyChange("items", null, getItems());
	}

	/**
	 * Inserting shifts the later items, so every index is rewritten: inserting X at 1 into [A,B,C]
	 * gives A=0, X=1, B=2, C=3.
	 */
	public void addItemAtIndex(int i, MenuItem menuItem) {
		menuItem.setIndex(i);
		items.add(i, menuItem);
		for (int j = 0; j < items.size(); ++j) {
			items.get(j).setIndex(j);
		}
		updateResourceIndex(menuItem);
		propertyChangeSupport.firePropertyChange("items", null, getItems());
	}

	public void replaceItem(MenuItem menuItem) {
		// An item that was never placed keeps index -1; it is ignored and no event fires.
		if (menuItem.getIndex() != -1) {
			items.remove(menuItem.getIndex());
			items.add(menuItem.getIndex(), menuItem);
			propertyChangeSupport.firePropertyChange("items", null, getItems());
		}
	}

	/**
	 * Returns the live backing list, so changes made through it fire no events and update no
	 * index.
	 */
	public List<MenuItem> getItems() {
		return items;
	}

	public MenuItem getItem(int i) {
		return items.get(i);
	}

	/**
	 * Returns null for an unknown id or for 0.
	 */
	public MenuItem findItemByResourceId(int resourceId) {
		return resourceIndex.get(resourceId);
	}

	public MenuItem getSelected() {
		return selected;
	}

	/**
	 * Setting the same non-null item again fires no event, because PropertyChangeSupport skips
	 * equal non-null values.
	 */
	public void setSelected(MenuItem selected) {
		MenuItem old = getSelected();
		this.selected = selected;
		propertyChangeSupport.firePropertyChange("selected", old, getSelected());
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	class ExternalAppItemsObserver extends AbstractExternalAppsObserver {
		/**
		 * The only instance is the one the adapter creates in its field.
		 */
		private ExternalAppItemsObserver() {
		}

		@Override
		protected void updateExternalAppItems(Observable observable, List<ExternalApp> externalApps) {
			// If no item is indexed under this id, requireNonNull below throws a
			// NullPointerException.
			MenuItem localItem = findItemByResourceId(R.string.menu_drawer_group_apps);
			List<MenuItem> externalItems = new ArrayList<MenuItem>();
			for (ExternalApp externalApp : externalApps) {
				// The app whose package id equals SrfApp.NEWS.prod is left out of the list.
				if (!externalApp.getPackageId().equals(SrfApp.NEWS.prod)) {
					AppMenuItem appMenuItem = new AppMenuItem();
					appMenuItem.setExternalApp(externalApp);
					appMenuItem.setTitle(externalApp.getName());
					appMenuItem.setDrawable(externalApp.getDrawable());
					externalItems.add(appMenuItem);
				}
			}
			// setChildren gives each new child the group as its parent and indexes from 0;
			// replaceItem then fires "items" at the group's stored position.
			Objects.requireNonNull(localItem).setChildren(externalItems);
			replaceItem(localItem);
		}
	}
}
