/*
 * Records a state, such as STATE_READ, for one article, keyed by the article's externalId string
 * rather than a foreign key, together with the time the state was set. All three columns are
 * required. Equality and hash use all three fields, so the same state recorded at two different
 * times gives two unequal records.
 */
package ch.srf.android.newsapp.entity;

import ch.srf.android.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.Objects;

public class ArticleState extends Entity {

	/**
	 * The only state value defined here; the state column itself accepts any string.
	 */
	public static final String STATE_READ = "read";
	
	@DatabaseField(canBeNull = false)
	@Expose protected String externalId;
	
	@DatabaseField(canBeNull = false)
	@Expose protected String state;
	
	@DatabaseField(canBeNull = false)
	@Expose protected Date date;

	public ArticleState() {
		super();
	}

	public void setExternalId(String externalId) {
		String oldValue = this.getExternalId();
		this.externalId = externalId;
		this.firePropertyChange("externalId", oldValue, this.getExternalId());
	}

	public String getExternalId() {
		return externalId;
	}

	public void setState(String state) {
		String oldValue = this.getState();
		this.state = state;
		this.firePropertyChange("state", oldValue, this.getState());
	}

	public String getState() {
		return state;
	}

	public void setDate(Date date) {
		Date oldValue = this.getDate();
		this.date = date;
		this.firePropertyChange("date", oldValue, this.getDate());
	}

	public Date getDate() {
		return date;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getExternalId(), getState(), getDate());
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
		ArticleState other = (ArticleState) obj;
		return Objects.equals(this.getExternalId(), other.getExternalId())
			&& Objects.equals(this.getState(), other.getState())
			&& Objects.equals(this.getDate(), other.getDate())
			;
	}

}
