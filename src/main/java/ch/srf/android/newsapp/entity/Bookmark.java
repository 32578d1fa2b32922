/*
 * Stores an article the user bookmarked by linking to its Article row and keeping the article's
 * externalId alongside it, with a creation time and a deleted marker.
 */
package ch.srf.android.newsapp.entity;

import ch.srf.android.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.Objects;

public class Bookmark extends Entity {

	/**
	 * Foreign key to the article row. uniqueIndex allows at most one bookmark per article, and
	 * foreignAutoRefresh loads the full article when a bookmark is read. This field has no Expose,
	 * so the serialized form carries articleId instead.
	 */
	@DatabaseField(canBeNull = false, foreignAutoRefresh = true, foreign = true, uniqueIndex = true)
	protected Article article;
	
	@DatabaseField(canBeNull = false, index = true)
	@Expose protected String articleId;

	@DatabaseField(canBeNull = false)
	@Expose protected Date createdAt;

	/**
	 * Deleted marker stored in the row; it is false unless set otherwise.
	 */
	@DatabaseField(canBeNull = false)
	@Expose protected Boolean isDeleted = Boolean.FALSE;

	public Bookmark() {
		super();
	}

	/**
	 * The article must not be null, because its externalId is read directly.
	 */
	public Bookmark(Article article, Date created) {
		this.setArticle(article);
		this.setArticleId(article.getExternalId());
		this.setCreatedAt(created);
		this.setDeleted(Boolean.FALSE);
	}

	public Article getArticle() {
		return article;
	}

	/**
	 * Also resets articleId to the new article's externalId, or to null, so the two fields stay in
	 * step; setting articleId afterwards overrides it.
	 */
	public void setArticle(Article article) {
		Article oldValue = this.getArticle();
		this.article = article;
		this.firePropertyChange("article", oldValue, this.getArticle());
		this.setArticleId((this.getArticle() != null) ? this.getArticle().getExternalId() : null);
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		Date oldValue = this.getCreatedAt();
		this.createdAt = createdAt;
		this.firePropertyChange("createdAt", oldValue, this.getCreatedAt());
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		String oldValue = this.getArticleId();
		this.articleId = articleId;
		this.firePropertyChange("articleId", oldValue, this.getArticleId());
	}

	public void setDeleted(Boolean isDeleted) {
		Boolean oldValue = this.getDeleted();
		this.isDeleted = isDeleted;
		this.firePropertyChange("isDeleted", oldValue, this.getDeleted());
	}

	public Boolean getDeleted() {
		return isDeleted;
	}

	/**
	 * Identity is the article alone, so the creation time and the deleted marker do not affect
	 * hash or equality.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getArticle());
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
		Bookmark other = (Bookmark) obj;
		return Objects.equals(this.getArticle(), other.getArticle());
	}

}
