/*
 * Base item for article teasers built on Article entities. It holds values set from outside (image
 * URLs, topic, date, bookmark, external id, media icon). It binds topic, image and formatted date
 * on top of what AbstractTeaser binds, and clears the same three views on unbind. When an
 * article-read event arrives for an article with this entity's external id, it applies the UI
 * state rules again. It also lets TeaserImageStateRule change the image visibility. Subclasses
 * only choose the view type and layout, and equality covers the shown values plus whatever the
 * superclass compares.
 */
package ch.srf.android.newsapp.adapter.item;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import ch.srf.android.component.helper.ViewBindingHelper;
import ch.srf.android.component.view.TextView;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.DateHelper;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.state.TeaserImageStateRule;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.Bookmark;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public abstract class AbstractArticleTeaser extends AbstractTeaser<AbstractArticleTeaser.ViewHolder, Article> implements TeaserImageStateRule.Adjustable<AbstractArticleTeaser.ViewHolder> {

	public static class ViewHolder extends AbstractTeaser.ViewHolder {
		/**
		 * These views are cast to the component TextView, so every teaser layout must use that
		 * type for these ids.
		 */
		public TextView title = (TextView) findTextView(R.id.news_teaser_title);
		public ImageView image = findImageView(R.id.news_teaser_image);
		public TextView topic = (TextView) findTextView(R.id.news_teaser_topic);
		public TextView date = (TextView) findTextView(R.id.news_teaser_date);
		public TextView media = (TextView) findTextView(R.id.news_teaser_media);

		public ViewHolder(final View view) {
			super(view);
		}
	}

	private String imageUrl;
	private String squareImageUrl;
	private String topic;

	private Date date;

	/**
	 * Online article data.
	 */
	private Bookmark bookmarkEntity;
	private String externalId;
	private String mediaIcon;

	public void setBookmarkEntity(final Bookmark bookmarkEntity) {
		this.bookmarkEntity = bookmarkEntity;
	}

	public void setExternalId(final String externalId) {
		this.externalId = externalId;
	}

	public void setMediaIcon(final String mediaIcon) {
		this.mediaIcon = mediaIcon;
	}

	public String getMediaIcon() {
		return mediaIcon;
	}

	public void setDate(final Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public void setImageUrl(final String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getSquareImageUrl() {
		return squareImageUrl;
	}

	public void setSquareImageUrl(final String squareImageUrl) {
		this.squareImageUrl = squareImageUrl;
	}

	public void setTopic(final String topic) {
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	@Override
	@NonNull
	public ViewHolder getViewHolder(@NonNull View v) {
		return new ViewHolder(v);
	}

	@Override
	protected void bindView(final ViewHolder viewHolder, final List<?> payloads, final ViewBindingHelper viewBindingHelper) {
		super.bindView(viewHolder, payloads, viewBindingHelper);

		viewBindingHelper.bindTextView(viewHolder.topic, getTopic());

		// The URL is chosen per bind from current resources, so a configuration with square
		// small-teaser dimensions gets the square variant.
		bindImageToView(getImageUrlForSize(viewHolder.getContext()), viewHolder.image, viewBindingHelper);

		// A null date passes null text to the binding helper, without calling DateHelper.
		String formattedDate = date != null ? new DateHelper(viewHolder.getContext()).format(date) : null;
		viewBindingHelper.bindTextView(viewHolder.date, formattedDate);
	}

	protected void bindImageToView(final String imageUrl, final ImageView view, final ViewBindingHelper viewBindingHelper) {
		viewBindingHelper.bindImageView(view, imageUrl, R.drawable.teaser_image_placeholder);
	}

	/**
	 * Starts from imageUrl, which may be null. It switches to squareImageUrl only when that is
	 * non-empty and the responsive small-teaser width and height dimensions are equal. For
	 * example, 80 by 80 picks the square URL, while 120 by 80 keeps imageUrl.
	 */
	private String getImageUrlForSize(final Context context) {
		Resources resources = context.getResources();
		String imageUrlForSize = imageUrl;

		if (!TextUtils.isEmpty(squareImageUrl)) {
			float teaserImageWidth = resources.getDimension(R.dimen.responsive_teaser_s_image_width);
			float teaserImageHeight = resources.getDimension(R.dimen.responsive_teaser_s_image_height);
			if (teaserImageWidth == teaserImageHeight) {
				imageUrlForSize = squareImageUrl;
			}
		}
		return imageUrlForSize;
	}

	@Override
	protected void unbindView(final ViewHolder viewHolder, final ViewBindingHelper viewBindingHelper) {
		super.unbindView(viewHolder, viewBindingHelper);

		viewBindingHelper.bindTextView(viewHolder.topic, null);
		viewBindingHelper.bindImageView(viewHolder.image, null);
		viewBindingHelper.bindTextView(viewHolder.date, null);
	}

	@Override
	public void onEventBusEvent(final EventBus.Event event) {
		// Compares the entity's external id, not the externalId field. Objects.equals means that
		// two null ids also count as a match.
		if ("event.srfapp.articleRead".equals(event.getName())) {
			Article entity = getEntity();
			Article article = (Article) event.getDto();
			if (entity != null && article != null && Objects.equals(entity.getExternalId(), article.getExternalId())) {
				applyRules();
			}
		}
		// The superclass is called for every event, so configuration-change and heartbeat handling
		// in AbstractItem still runs.
		super.onEventBusEvent(event);
	}

	@Override
	public void setImageVisible(final ViewHolder viewHolder, final int visible) {
		// The visibility is written only when it differs from the current value.
		if (viewHolder.image.getVisibility() != visible) {
			viewHolder.image.setVisibility(visible);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Exact class comparison means an ArticleTeaserM and an ArticleTeaserS are never equal,
		// even with identical data.
		if (o.getClass() != getClass()) {
			return false;
		}
		AbstractArticleTeaser that = (AbstractArticleTeaser) o;
		return super.equals(that) &&
				Objects.equals(getImageUrl(), that.getImageUrl()) &&
				Objects.equals(getSquareImageUrl(), that.getSquareImageUrl()) &&
				Objects.equals(getTopic(), that.getTopic()) &&
				Objects.equals(getDate(), that.getDate());
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Built only from the superclass hash and the four values that equals compares.
		result &= Objects.hash(getImageUrl(), getSquareImageUrl(), getTopic(), getDate());
		return result;
	}
}
