/*
 * Represents one node of the navigation menu tree, persisted by ORMLite with a parent foreign key
 * and an eagerly loaded child collection. addToChildren links a child in both directions, findRoot
 * walks up through parent links, and findChild searches downward by name. Equality rests on title,
 * uri and the parent chain, never on children, so comparing nodes does not recurse into subtrees.
 */
package ch.srf.android.newsapp.entity;

import androidx.annotation.NonNull;

import ch.srf.android.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class NavItem extends Entity {

	/**
	 * Values for presentation; the setter accepts any string.
	 */
	public static final String PRESENTATION_DEFAULT = "default";
	public static final String PRESENTATION_MENU = "menu";
	public static final String PRESENTATION_SELECT = "select";

	@DatabaseField(canBeNull = false)
	@Expose protected String title;
	
	@DatabaseField(canBeNull = false)
	@Expose protected String name;

	@DatabaseField
	@Expose protected String uri;

	@DatabaseField(canBeNull = false)
	@Expose protected Integer level;
	
	@DatabaseField(canBeNull = false)
	@Expose protected String presentation = PRESENTATION_DEFAULT;

	/**
	 * Loading auto-refreshes the parent at most three levels up, and eager children are likewise
	 * loaded at most three levels deep.
	 */
	@DatabaseField(foreign = true, maxForeignAutoRefreshLevel = 3, foreignAutoRefresh = true)
	protected NavItem parent;
	
	@ForeignCollectionField(eager = true, maxEagerLevel = 3)
	@Expose protected Collection<NavItem> children;
		
	public NavItem() {
		super();
		this.children = new ArrayList<>();
	}

	/**
	 * Leaves name null and presentation at its default, even though name is a required column.
	 */
	public NavItem(String uri, String title, int level) {
		this.title = title;
		this.uri = uri;
		this.level = level;
		this.children = new ArrayList<>();
	}

	public boolean hasChildren() {
		return (this.children != null && this.children.size() > 0);
	}

	/**
	 * Returns a copy, so changing the result does not change this node's children; use
	 * addToChildren or removeFromChildren instead.
	 */
	public Collection<NavItem> getChildren() {
		return new ArrayList<>(this.children);
	}

	public void addToChildren(NavItem item) {
		// The parent is set first because equals compares parents. contains can then find an
		// existing child with the same title and uri under this node, so the item is not added
		// twice.
		item.setParent(this);
		if (!this.children.contains(item)) {
			this.children.add(item);
			this.firePropertyChange("children", null, this.getChildren());
		}
	}

	/**
	 * Fires a change even when the item was not a child.
	 */
	public void removeFromChildren(NavItem item) {
		this.children.remove(item);
		this.firePropertyChange("children", null, this.getChildren());
	}

	/**
	 * Unlike the other setters, this one fires no change event.
	 */
	public void setPresentation(String presentation) {
		this.presentation = presentation;
	}
		
	public String getPresentation() {
		return presentation;
	}

	public NavItem getParent() {
		return parent;
	}

	public void setParent(NavItem parentNavItem) {
		NavItem oldValue = this.getParent();
		this.parent = parentNavItem;
		this.firePropertyChange("parent", oldValue, this.getParent());
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		String oldValue = this.getTitle();
		this.title = title;
		this.firePropertyChange("title", oldValue, this.getTitle());
	}

	public String getUri() {
		return this.uri;
	}

	public void setUri(String uri) {
		String oldValue = this.getUri();
		this.uri = uri;
		this.firePropertyChange("uri", oldValue, this.getUri());
	}

	public void setLevel(Integer level) {
		Integer oldValue = this.getLevel();
		this.level = level;
		this.firePropertyChange("level", oldValue, this.getLevel());
	}

	public Integer getLevel() {
		return this.level;
	}

	public void setName(String name) {
		String oldValue = this.getName();
		this.name = name;
		this.firePropertyChange("name", oldValue, this.getName());
	}
	
	public String getName() {
		return this.name;
	}

	public NavItem findRoot() {
		NavItem root = this;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	/**
	 * Searches depth-first and returns this node, or the first descendant with the given name, or
	 * null; name must not be null.
	 */
	public NavItem findChild(String name) {
		if (name.equals(this.getName())) {
			return this;
		}
		for (NavItem child : this.getChildren()) {
			if (name.equals(child.getName())) {
				return child;
			}
			NavItem match = child.findChild(name);
			if (match != null && name.equals(match.getName())) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Includes the parent, whose hash includes its own parent in turn, so the hash covers the
	 * whole path up to the root.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getTitle(), getUri(), getParent());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		NavItem other = (NavItem) obj;
		return Objects.equals(this.getTitle(), other.getTitle())
			&& Objects.equals(this.getUri(), other.getUri())
			&& Objects.equals(this.getParent(), other.getParent())
			;
	}

	@Override
	@NonNull
	public String toString() {
		return this.getClass().getSimpleName() + " (id: " + this.id + ", name: " + name + ", title: " + title + ", uri: " + uri + ", changed: " + changed + ")";
	}

}
