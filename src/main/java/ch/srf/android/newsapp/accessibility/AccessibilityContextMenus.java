/*
 * Builds spoken names for drawer menu rows. A row with an app-open indicator reads as a formatted
 * app name followed by an open or install state. Other menu rows read only their title, and all
 * other views fall back to the base lookup.
 */
package ch.srf.android.newsapp.accessibility;

import android.view.View;
import android.widget.TextView;

import ch.srf.android.newsapp.R;

public class AccessibilityContextMenus extends BaseAccessibilityContext {

	public AccessibilityContextMenus() {
		super();
	}

	@Override
	protected String lookupName(View view) {
		StringBuilder sb = new StringBuilder();
		switch ( view.getId() ) {
			case R.id.menu_item:
				TextView menuItem = view.findViewById(R.id.menu_item_title);
				View menuItemOpen = view.findViewById(R.id.menu_item_app_open);
				if ( menuItemOpen != null ) {
					sb.append(getResourceHelper().getString(R.string.menu_drawer_item_app_accessibility_name, menuItem.getText()));
					sb.append(" ");
					// A visible indicator means the app can be opened; otherwise install is
					// announced.
					sb.append(getResourceHelper().getString(menuItemOpen.getVisibility() == View.VISIBLE ?
							R.string.accessibility_state_open : R.string.accessibility_state_install));
				} else {
					sb.append(menuItem.getText());
				}
				break;
			default:
				sb.append(super.lookupName(view));
				break;
		}
		return sb.toString();
	}
}
