/*
 * Declares how classes that publish property changes register and remove java.beans
 * PropertyChangeListener instances.
 */
package ch.srf.android.core.intf.support;

import java.beans.PropertyChangeListener;

public interface PropertyChangeSupport {

  public void addPropertyChangeListener(PropertyChangeListener listener);
  
  public void removePropertyChangeListener(PropertyChangeListener listener);
}
