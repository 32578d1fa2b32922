/*
 * Names a news ticker header from the NewsTickerHead in its tag, reading date, title and an
 * expanded or collapsed state joined by the separator; views without such a tag get an empty name.
 */
package ch.srf.android.newsapp.accessibility;

import android.view.View;

import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.item.NewsTickerHead;

public class AccessibilityContextNewsTickerDetail extends BaseAccessibilityContext {

	public AccessibilityContextNewsTickerDetail() {
		super();
	}

	@Override
	protected String lookupName(View view) {
		StringBuilder sb = new StringBuilder();

		Object tag = view.getTag();
		if ( tag instanceof NewsTickerHead ) {
			NewsTickerHead entry = (NewsTickerHead)tag;

			sb.append(entry.getFormattedDate());
			sb.append(getSeparator());
			sb.append(entry.getTitle());

			// The state comes from the entry's own expanded flag, not from the view.
			int state = entry.isExpanded() ? R.string.accessibility_state_expanded :
					R.string.accessibility_state_collapsed;
			sb.append(getSeparator());
			sb.append(getResourceHelper().getString(state));
		}
		return sb.toString();
	}
}
