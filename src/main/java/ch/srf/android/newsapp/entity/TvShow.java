/*
 * Holds one TV programme entry, with channel, programme and external ids, title, subtitle, start
 * and end times and an optional web link, persisted through ORMLite and exposed to Gson. Each
 * setter reads the old value, assigns the new one and passes both to the inherited
 * firePropertyChange under the property name. equals and hashCode compare the same set of getters,
 * which covers every field except channelName.
 */
package ch.srf.android.newsapp.entity;

import ch.srf.android.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.Objects;

public class TvShow extends Entity {

	/**
	 * All columns except webUrl are declared non-null, so these values must be set before the row
	 * is stored.
	 */
	@DatabaseField(canBeNull = false)
	@Expose protected String  channelId;
	@DatabaseField(canBeNull = false)
	@Expose protected String  channelName;
	@DatabaseField(canBeNull = false)
	@Expose protected Date    end;
	@DatabaseField(canBeNull = false)
	@Expose protected String  externalId;
	@DatabaseField(canBeNull = false)
	@Expose protected String  programId;
	@DatabaseField(canBeNull = false)
	@Expose protected Date    start;
	@DatabaseField(canBeNull = false)
	@Expose protected String  subtitle;
	@DatabaseField(canBeNull = false)
	@Expose protected String  title;
	/**
	 * The only column that may be left null.
	 */
	@DatabaseField
	@Expose protected String  webUrl;
	
	public String getExternalId() {
		return this.externalId;
	}
	
	public void setExternalId(String externalId) {
		String oldValue = getExternalId();
		this.externalId = externalId;
		firePropertyChange("externalId", oldValue, getExternalId());
	}

	public String getChannelId() {
		return this.channelId;
	}
	
	public void setChannelId(String channelId) {
		String oldValue = getChannelId();
		this.channelId = channelId;
		firePropertyChange("channelId", oldValue, getChannelId());
	}

	public String getChannelName() {
		return this.channelName;
	}
	
	public void setChannelName(String channelName) {
		String oldValue = getChannelName();
		this.channelName = channelName;
		firePropertyChange("channelName", oldValue, getChannelName());
	}

	public String getProgramId() {
		return this.programId;
	}
	
	public void setProgramId(String programId) {
		String oldValue = getProgramId();
		this.programId = programId;
		firePropertyChange("programId", oldValue, getProgramId());
	}

	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		String oldValue = getTitle();
		this.title = title;
		firePropertyChange("title", oldValue, getTitle());
	}

	public String getSubtitle() {
		return this.subtitle;
	}
	
	public void setSubtitle(String subtitle) {
		String oldValue = getSubtitle();
		this.subtitle = subtitle;
		firePropertyChange("subtitle", oldValue, getSubtitle());
	}

	public Date getStart() {
		return this.start;
	}
	
	public void setStart(Date start) {
		Date oldValue = getStart();
		this.start = start;
		firePropertyChange("start", oldValue, getStart());
	}

	public Date getEnd() {
		return this.end;
	}
	
	public void setEnd(Date end) {
		Date oldValue = getEnd();
		this.end = end;
		firePropertyChange("end", oldValue, getEnd());
	}

	public String getWebUrl() {
		return this.webUrl;
	}
	
	public void setWebUrl(String webUrl) {
		String oldValue = getWebUrl();
		this.webUrl = webUrl;
		firePropertyChange("webUrl", oldValue, getWebUrl());
	}	
	
	/**
	 * Hashes the same eight getters that equals compares; channelName is left out of both, so the
	 * two stay consistent.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(
			this.getChannelId(),
			this.getEnd(),
			this.getExternalId(),
			this.getProgramId(),
			this.getStart(),
			this.getSubtitle(),
			this.getTitle(),
			this.getWebUrl()
		);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
	    }
	    if (obj == null) {
	    	return false;
	    }
	    // Requires the exact same runtime class, so subclasses are never equal to a plain TvShow.
	    if (obj.getClass() != this.getClass()) {
	        return false;
	    }
	    
    	TvShow that = (TvShow) obj;
    	// Two shows that differ only in channelName compare equal, because that field is not
    	// checked here.
    	return Objects.equals(this.getChannelId(), that.getChannelId())
    			&& Objects.equals(this.getEnd(), that.getEnd())
    			&& Objects.equals(this.getExternalId(), that.getExternalId())
    			&& Objects.equals(this.getProgramId(), that.getProgramId())
    			&& Objects.equals(this.getStart(), that.getStart())
    			&& Objects.equals(this.getSubtitle(), that.getSubtitle())
    			&& Objects.equals(this.getTitle(), that.getTitle())
    			&& Objects.equals(this.getWebUrl(), that.getWebUrl());

	}
}
