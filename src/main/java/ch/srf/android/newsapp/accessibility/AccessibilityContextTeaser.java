/*
 * Names article teaser rows by climbing from the focused view to the ancestor tagged with an item.
 * It then reads topic, title, date and media text from the view holder stored under the
 * view-holder tag, joined by the separator.
 */
package ch.srf.android.newsapp.accessibility;

import android.view.View;

import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.item.AbstractArticleTeaser;
import ch.srf.android.newsapp.adapter.item.AbstractItem;

@SuppressWarnings("WeakerAccess")
public class AccessibilityContextTeaser extends BaseAccessibilityContext {

	public AccessibilityContextTeaser() {
		super();
	}

	private String getDescriptionForTeaser(AbstractArticleTeaser.ViewHolder itemViewHolder) {
		return getText(itemViewHolder.topic) + getSeparator() +
				getText(itemViewHolder.title) + getSeparator() +
				getText(itemViewHolder.date) + getSeparator() +
				getText(itemViewHolder.media);
	}

	@Override
	protected String lookupName(View originalView) {
		View view = findAccessibilityParent(originalView);

		if ( view == null ) {
			return "";
		}

		AbstractItem item = (AbstractItem)view.getTag();
		Object holder = view.getTag(R.id.tag_viewholder);
		// Both the item tag and the holder tag must be set, otherwise the name is empty.
		return item != null && holder != null ? getDescriptionForTeaser((AbstractArticleTeaser.ViewHolder) holder) : "";
	}

	// Walks up the view hierarchy until a view tagged with an item is found
	private View findAccessibilityParent(View view) {
		// Stops at the first view tagged with an AbstractItem or at the root; a null start returns
		// null.
		while (view instanceof View && !(view.getTag() instanceof AbstractItem) && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		return view;
	}

}
