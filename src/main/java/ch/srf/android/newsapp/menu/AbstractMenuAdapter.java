/*
 * List adapter base that holds menu items set via setMenuItems; subclasses implement the adapter
 * methods.
 */
package ch.srf.android.newsapp.menu;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class AbstractMenuAdapter extends BaseAdapter {
	private List<MenuItem> menuItems;

	public void setMenuItems(List<MenuItem> menuItems) {
		this.menuItems = menuItems;
	}
}
