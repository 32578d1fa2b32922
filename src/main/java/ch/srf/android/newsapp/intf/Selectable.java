/*
 * Declares a single query for whether an implementer is selected.
 */
package ch.srf.android.newsapp.intf;

public interface Selectable {
	boolean isSelected();
}
