/*
 * Declares a single query for whether an implementer is collapsed.
 */
package ch.srf.android.newsapp.intf;

public interface Collapsible {

  boolean isCollapsed();
}
