/*
 * Supplies the shared state text for accessibility announcements. The selected flag comes from the
 * view-holder tag when it is collapsible, selectable or a menu holder, and otherwise from the view
 * itself. It becomes expanded or collapsed for dropdown roles, or active or inactive for button
 * roles. Untagged collapsible views report their own collapse state.
 */
package ch.srf.android.newsapp.accessibility;

import android.view.View;

import ch.srf.android.core.accessibility.AccessibilityContext;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.intf.Collapsible;
import ch.srf.android.newsapp.intf.Selectable;
import ch.srf.android.newsapp.menu.AbstractMenuFactory;

@SuppressWarnings("WeakerAccess")
public class BaseAccessibilityContext extends AccessibilityContext {

	public BaseAccessibilityContext() {
		super();
	}

	@Override
	protected String lookupState(View view) {
		Object tag = view.getTag(R.id.tag_viewholder);
		boolean selected = view.isSelected();
		if ( tag instanceof Collapsible) {
			// For collapsibles, selected means expanded.
			selected = !((Collapsible)tag).isCollapsed();
		}
		else if ( tag instanceof Selectable) {
			selected = ((Selectable)tag).isSelected();
		}
		else if ( tag instanceof AbstractMenuFactory.ViewHolder) {
			selected = ((AbstractMenuFactory.ViewHolder)tag).isSelected();
		}
		if ( tag != null ) {
			switch (roleResId) {
				case R.string.accessibility_role_dropdown:
					stateResId = selected ? R.string.accessibility_state_expanded : R.string.accessibility_state_collapsed;
					break;
				case R.string.accessibility_role_button:
					stateResId = selected ? R.string.accessibility_state_active : R.string.accessibility_state_inactive;
					break;
			}
		}
		else if ( view instanceof Collapsible ) {
			stateResId = ((Collapsible)view).isCollapsed() ? R.string.accessibility_state_collapsed :
					R.string.accessibility_state_expanded;
		}
		// If no positive state resource was chosen, the base class computes the state.
		return stateResId > 0 ? getResourceHelper().getString(stateResId) : super.lookupState(view);
	}

}
