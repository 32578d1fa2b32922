package ch.srf.android.newsapp.adapter.item;

import android.view.View;
import android.widget.TextView;

import ch.srf.android.component.helper.ViewBindingHelper;
import ch.srf.android.core.entity.Entity;
import ch.srf.android.newsapp.R;

import java.util.List;
import java.util.Objects;

/**
 * Base for teasers: an item with a title, shown in the teaser layout's title view.
 */
public abstract class AbstractTeaser<VH extends AbstractTeaser.ViewHolder, E extends Entity> extends AbstractItem<VH, E> {

	public static class ViewHolder extends AbstractItem.ViewHolder {
		public TextView title = findTextView(R.id.news_teaser_title);

		public ViewHolder(final View view) {
			super(view);
		}
	}

	private String title;

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@Override
	protected void bindView(final VH viewHolder, final List<?> payloads, final ViewBindingHelper viewBindingHelper) {
		viewBindingHelper.bindTextView(viewHolder.title, getTitle());
	}

	@Override
	protected void unbindView(final VH viewHolder, final ViewBindingHelper viewBindingHelper) {
		// Cleared so a recycled holder shows no stale title.
		viewBindingHelper.bindTextView(viewHolder.title, null);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		AbstractTeaser<?, ?> that = (AbstractTeaser<?, ?>) o;
		// The identifier comes from the fast adapter item, the entity and title from the teaser.
		return super.equals(that) &&
				Objects.equals(getTitle(), that.getTitle()) &&
				Objects.equals(getEntity(), that.getEntity());
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getTitle());
	}
}
