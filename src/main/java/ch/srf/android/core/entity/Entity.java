package ch.srf.android.core.entity;

import androidx.annotation.NonNull;

import ch.srf.android.core.intf.support.PropertyChangeSupport;
import ch.srf.android.core.util.Functions;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract entity
 */
public abstract class Entity implements PropertyChangeSupport, PropertyChangeListener, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  @Expose
  @DatabaseField(generatedId = true)
  protected long id;

  private Map<String, Object> tags;

  /**
   * Set by any fired property change and cleared only by setUnchanged.
   */
  @Expose
  protected boolean changed;

  /**
   * Internal property change helper
   */
  private java.beans.PropertyChangeSupport propertyChangeSupport;

  /**
   * Constructor
   */
  public Entity() {
    super();
    this.propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
    // The entity listens to its own change support; this is the only path that sets changed.
    this.propertyChangeSupport.addPropertyChangeListener(this);

    this.tags = new HashMap<>();
  }

  /**
   * Returns id
   *
   * @return Id
   */
  public long getId() {
    return id;
  }

  /**
   * Sets id
   *
   * @param id Id
   */
  public void setId(long id) {
    this.id = id;
  }

  /**
   * Deletes a tag
   *
   * @param key Key
   */
  public void removeTag(String key) {
    this.tags.remove(key);
  }

  /**
   * Copy all tags from one entity
   *
   * @param from Source entity
   */
  public void setTagsFrom(Entity from) {
    // Copies references. Keys already present are overwritten; other existing tags are kept.
    for (String key : from.tags.keySet()) {
      setTag(key, from.tags.get(key));
    }
  }

  /**
   * Sets a tag (arbitrary data)
   *
   * @param key Key
   * @param tag Tag
   */
  public void setTag(String key, Object tag) {
    this.tags.put(key, tag);
  }


  /**
   * Returns a tag
   *
   * @param key Tag to return
   * @return Tag data
   */
  public Object getTag(String key) {
    return this.tags.get(key);
  }

  /**
   * To string
   *
   * @return String representation
   */
  @Override
  @NonNull
  public String toString() {
    return this.getClass().getSimpleName() + " (id: " + id + ", changed: " + changed + ")";
  }

  /**
   * Returns JSON representation
   * Use {@link Expose}!
   *
   * @return String
   */
  public String toJsonString() {
    // Only @Expose fields are written, here id and changed plus any exposed subclass fields.
    return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this, this.getClass());
  }

  /**
   * Checks if object is changed
   *
   * @return Change status
   */
  public boolean isChanged() {
    return this.changed;
  }

  /**
   * Sets state to unchanged
   */
  public void setUnchanged() {
    this.changed = false;
  }

  /**
   * Fires property change to property change support
   *
   * @param propertyName Property name
   * @param oldValue     Old value
   * @param newValue     New value
   */
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    // Fires only on a real change: null to value, value to null, or values unequal by equals. Null
    // to null and equal values fire nothing and leave changed untouched.
    if (oldValue == null && newValue != null) {
      propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    } else if (oldValue != null && newValue == null) {
      propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    } else if (oldValue != null && !oldValue.equals(newValue)) {
      propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  /**
   * Listen to property changes
   */
  @Override
  public void propertyChange(PropertyChangeEvent e) {
    // Any property counts; the event contents are not checked.
    this.changed = true;
  }

  /**
   * Adds a property change listener
   */
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Removes a property change listener
   */
  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Clones entity
   */
  @Override
  public Object clone() {
    // Object.clone is shallow. The copy gets its own tags map (same tag references) and its own
    // change support, with the copy as source and listener.
    Entity copy = (Entity) Functions.checkedException(() -> super.clone());
    copy.propertyChangeSupport = new java.beans.PropertyChangeSupport(copy);
    copy.propertyChangeSupport.addPropertyChangeListener(copy);
    copy.tags = new HashMap<>(this.tags);
    return copy;
  }
}
