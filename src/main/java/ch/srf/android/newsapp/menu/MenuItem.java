/*
 * A node in a navigation menu tree that holds display data (title, drawable, resource id), an
 * optional fragment, a parent link, its position among its siblings, and its children.
 * addToChildren sets a child's parent and index and also keys the child by resource id in a side
 * map. Breadcrumb and level are computed by walking the parent links upward and skipping items
 * flagged as excluded from the breadcrumb. Equality mixes display fields with index, level and
 * parent, so comparing two items compares their whole chains of ancestors.
 */
package ch.srf.android.newsapp.menu;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import ch.srf.android.component.fragment.AbstractFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MenuItem implements Serializable {

	/**
	 * The constructor creates both collections, so children is never null.
	 */
	@SuppressLint("UseSparseArrays")
	public MenuItem() {
		children = new ArrayList<MenuItem>();
		indexedChildren = new HashMap<Integer, MenuItem>();
	}

	private String title;
	private boolean excludeFromBreadcrumb;
	private String module;
	private String presentation;
	private MenuItem parent;
	/**
	 * -1 means the item has not been placed in a list; MenuAdapter.replaceItem ignores such items.
	 */
	private int index = -1;
	private List<MenuItem> children;
	/**
	 * Filled only by addToChildren and keyed by resource id. Two children with the same id share
	 * one entry, and the later one wins, while both remain in children.
	 */
	private Map<Integer, MenuItem> indexedChildren;
	private AbstractFragment fragment;
	private int resourceId;
	private int drawableId;
	private boolean enabled;
	private Drawable drawable;
	private boolean selectable;
	/**
	 * An offset added to the level only by getLevel(false).
	 */
	private int startLevel;
	private int latestTabPosition;

	public void setModule(String module) {
		this.module = module;
	}

	public String getModule() {
		return module;
	}

	public Collection<MenuItem> getChildren() {
		return children;
	}

	/**
	 * Parent and index are set before the append, so the index equals the position: the third
	 * child gets index 2.
	 */
	public void addToChildren(MenuItem menuItem) {
		menuItem.setParent(this);
		menuItem.setIndex(children.size());
		children.add(menuItem);
		indexedChildren.put(menuItem.getResourceId(), menuItem);
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}

	public void setPresentation(String presentation) {
		this.presentation = presentation;
	}

	public String getPresentation() {
		return presentation;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public void setDrawableId(int drawableId) {
		this.drawableId = drawableId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFragment(AbstractFragment fragment) {
		this.fragment = fragment;
	}

	public AbstractFragment getFragment() {
		return fragment;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setExcludeFromBreadcrumb(boolean excludeFromBreadcrumb) {
		this.excludeFromBreadcrumb = excludeFromBreadcrumb;
	}

	public boolean isExcludeFromBreadcrumb() {
		return excludeFromBreadcrumb;
	}

	/**
	 * Re-adds the items one by one, so each gets this item as its parent and a fresh index counted
	 * from 0. The argument must not be null.
	 */
	public void setChildren(@NonNull Collection<MenuItem> menuItems) {
		children.clear();
		for (MenuItem menuItem : menuItems) {
			addToChildren(menuItem);
		}
	}

	public MenuItem getParent() {
		return parent;
	}

	public void setParent(MenuItem parent) {
		this.parent = parent;
	}

	/**
	 * Walks from this item up to the root and collects every item that is not excluded, then
	 * reverses the list so it runs from the root down. Example: for R (excluded) > A > B,
	 * B.getBreadcrumb() gives [A, B].
	 */
	public List<MenuItem> getBreadcrumb() {
		List<MenuItem> breadcrumbs = new ArrayList<MenuItem>();
		MenuItem item = this;
		do {
			if (!item.isExcludeFromBreadcrumb()) {
				breadcrumbs.add(item);
			}
			item = item.getParent();
		} while (item != null);
		Collections.reverse(breadcrumbs);
		return breadcrumbs;
	}

	public int getLevel() {
		return getLevel(true);
	}

	/**
	 * Counts the ancestors that are not excluded and adds the start level unless ignoreStartLevel
	 * is true; the item itself is not counted. Example: with start level 2 and ancestors A
	 * (counted) and R (excluded), getLevel(false) gives 3 and getLevel() gives 1.
	 */
	public int getLevel(boolean ignoreStartLevel) {
		int startLevel = 0;
		if (!ignoreStartLevel) {
			startLevel = getStartLevel();
		}
		MenuItem item = getParent();
		while (item != null) {
			if (item.isExcludeFromBreadcrumb()) {
				item = item.getParent();
			}
			else {
				++startLevel;
				item = item.getParent();
			}
		}
		return startLevel;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public int getStartLevel() {
		return startLevel;
	}

	public void setStartLevel(int startLevel) {
		this.startLevel = startLevel;
	}

	public int getLatestTabPosition() {
		return latestTabPosition;
	}

	public void setLatestTabPosition(int latestTabPosition) {
		this.latestTabPosition = latestTabPosition;
	}

	/**
	 * Both objects must be of exactly the same class. The parent comparison calls equals on the
	 * parents in turn, up to the roots, and getLevel walks both chains as well. Children, module
	 * and the flags are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
            return false;
        }
		if (obj.getClass() != getClass()) {
            return false;
        }
		MenuItem rhs = (MenuItem) obj;
		return !(!Objects.equals(getTitle(), rhs.getTitle()) ||
				!Objects.equals(getDrawableId(), rhs.getDrawableId()) ||
				!Objects.equals(getFragment(), rhs.getFragment()) ||
				!Objects.equals(getIndex(), rhs.getIndex()) ||
				!Objects.equals(getLevel(), rhs.getLevel()) ||
				!Objects.equals(getParent(), rhs.getParent()) ||
				!Objects.equals(getResourceId(), rhs.getResourceId()));
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so hashing also recurses through the parents.
		return Objects.hash(getTitle(), getDrawableId(), getFragment(), getIndex(), getLevel(), getParent(), getResourceId());
	}

	@Override
	public String toString() {
		// Only the class name, title and resource id are printed, so no parent chain is walked.
		return new StringBuilder()
				.append(getClass().getName())
				.append(" [title: ")
				.append(title)
				.append(", resourceId: ")
				.append(resourceId)
				.append("]")
				.toString();
	}
}
