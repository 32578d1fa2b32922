/*
 * Holds an article teaser that ORMLite can store, through DatabaseField, and Gson can serialize,
 * through Expose. Each setter stores the value and then reports the old and new value through
 * firePropertyChange, so listeners see every change. EntityConverter fills instances from JSON.
 * Equality is defined on content rather than on the database id.
 */
package ch.srf.android.newsapp.entity;

import androidx.annotation.NonNull;

import ch.srf.android.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.Objects;

public class Article extends Entity {

	/**
	 * Media icon names. setMediaIcon stores whatever string it is given and does not check it
	 * against these.
	 */
	public static final String MEDIA_ICON_AUDIO = "audio";
	public static final String MEDIA_ICON_IMAGE = "image";
	public static final String MEDIA_ICON_VIDEO = "video";
	public static final String MEDIA_ICON_GALLERY = "gallery";

	/**
	 * Teaser sizes stored in teaserType. EntityConverter picks S for a teaserLayout of -1 or for a
	 * missing layout, and M for any other value.
	 */
	public static final int TEASER_TYPE_S = 0;
	public static final int TEASER_TYPE_M = 1;

	/**
	 * The id from the source feed; it is indexed and required, and is separate from the database
	 * id held by Entity.
	 */
	@DatabaseField(canBeNull = false, index = true)
	@Expose protected String externalId;
	
	@DatabaseField(canBeNull = false)
	@Expose protected String title;
	
	/**
	 * Link for in-app display, taken from representationLinks.webview, while webUrl holds the
	 * permalink.
	 */
	@DatabaseField
	@Expose protected String url;
	
	@DatabaseField
	@Expose protected String topic;
	
	@DatabaseField
	@Expose protected String imageUrl;

	@DatabaseField
	@Expose protected String squareImageUrl;

	@DatabaseField
	@Expose protected String mediaIcon;

	@DatabaseField
	@Expose protected Date publishedAt;

	/**
	 * Boxed, so a teaser type that was never set stays null.
	 */
	@DatabaseField
	@Expose protected Integer teaserType;
	
	@DatabaseField
	@Expose protected String webUrl;
	
	public Article() {
		super();
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		String oldValue = this.getTitle();
		this.title = title;
		this.firePropertyChange("title", oldValue, this.getTitle());
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		String oldValue = this.getUrl();
		this.url = url;
		this.firePropertyChange("url", oldValue, this.getUrl());
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		String oldValue = this.getImageUrl();
		this.imageUrl = imageUrl;
		this.firePropertyChange("imageUrl", oldValue, this.getImageUrl());
	}

	public String getSquareImageUrl() {
		return squareImageUrl;
	}

	public void setSquareImageUrl(String squareImageUrl) {
		String oldValue = this.getSquareImageUrl();
		this.squareImageUrl = squareImageUrl;
		this.firePropertyChange("squareImageUrl", oldValue, this.getSquareImageUrl());
	}
	
	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		String oldValue = this.getTopic();
		this.topic = topic;
		this.firePropertyChange("topic", oldValue, this.getTopic());
	}

	public Date getPublishedAt() {
		return publishedAt;
	}

	public void setPublishedAt(Date publishedAt) {
		Date oldValue = this.getPublishedAt();
		this.publishedAt = publishedAt;
		this.firePropertyChange("publishedAt", oldValue, this.getPublishedAt());
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		String oldValue = this.getExternalId();
		this.externalId = externalId;
		this.firePropertyChange("externalId", oldValue, this.getExternalId());
	}

	public Integer getTeaserType() {
		return teaserType;
	}

	public void setTeaserType(Integer teaserType) {
		Integer oldValue = this.getTeaserType();
		this.teaserType = teaserType;
		this.firePropertyChange("teaserType", oldValue, this.getTeaserType());
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		String oldValue = this.getWebUrl();
		this.webUrl = webUrl;
		this.firePropertyChange("webUrl", oldValue, this.getWebUrl());
	}

	public void setMediaIcon(String mediaIcon) {
		String oldValue = this.getMediaIcon();
		this.mediaIcon = mediaIcon;
		this.firePropertyChange("mediaIcon", oldValue, this.getMediaIcon());
	}

	public String getMediaIcon() {
		return mediaIcon;
	}

	/**
	 * The hash uses getter values. mediaIcon and webUrl are left out here as in equals, so two
	 * articles that differ only in those fields are equal and have equal hashes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getTitle(), getExternalId(), getTopic(), getImageUrl(), getSquareImageUrl(), getPublishedAt(), getTeaserType(), getTitle(), getUrl());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		Article other = (Article) obj;
		// Compares content only. The database id and changed value from Entity are ignored, so a
		// stored copy and a freshly parsed copy of the same article compare equal.
		return Objects.equals(this.getExternalId(), other.getExternalId())
			&& Objects.equals(this.getImageUrl(), other.getImageUrl())
			&& Objects.equals(this.getSquareImageUrl(), other.getSquareImageUrl())
			&& Objects.equals(this.getPublishedAt(), other.getPublishedAt())
			&& Objects.equals(this.getTeaserType(), other.getTeaserType())
			&& Objects.equals(this.getTitle(), other.getTitle())
			&& Objects.equals(this.getTopic(), other.getTopic())
			&& Objects.equals(this.getUrl(), other.getUrl())
			;
	}

	@Override
	@NonNull
	public String toString() {
		// Debug form showing the database id, external id, title and the changed value inherited
		// from Entity.
		return this.getClass().getSimpleName() + " (id: " + this.id + ", externalId: " + externalId + ", title: " + title + ", changed: " + changed + ")";
	}

}
