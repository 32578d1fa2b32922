/*
 * Holds one weather reading, with temperature, symbol code, colours, a timestamp and an optional
 * location, persisted through ORMLite and exposed to Gson. The first three setters (background
 * colour, temperature, date) assign directly, while the rest report the old and new value through
 * the inherited firePropertyChange. equals and hashCode cover all seven fields, and toString gives
 * a short location and date label.
 */
package ch.srf.android.newsapp.entity;

import androidx.annotation.NonNull;

import ch.srf.android.core.entity.Entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.Objects;

public class WeatherInfo extends Entity {

	@DatabaseField
	@Expose protected String backgroundColor;
	@DatabaseField(canBeNull = false)
	@Expose protected Integer centigrade;
	/**
	 * Stored as a long number of milliseconds instead of ORMLite's default date format.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
	@Expose protected Date    date;
	@DatabaseField
	@Expose protected String  foregroundColor;
	@DatabaseField(canBeNull = false)
	@Expose protected Integer symbol;
	@DatabaseField
	@Expose protected String locationId;
	@DatabaseField
	@Expose protected String locationName;

	public String getBackgroundColor() {
		return this.backgroundColor;
	}
	
	/**
	 * Assigns directly, so no property change is reported for this field, unlike the setters
	 * further down.
	 */
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Integer getCentigrade() {
		return this.centigrade;
	}
	
	public void setCentigrade(Integer centigrade) {
		this.centigrade = centigrade;
	}

	public Date getDate() {
		return this.date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}

	public String getForegroundColor() {
		return this.foregroundColor;
	}
	
	public void setForegroundColor(String foregroundColor) {
		String oldValue = getForegroundColor();
		this.foregroundColor = foregroundColor;
		firePropertyChange("foregroundColor", oldValue, getForegroundColor());
	}

	public Integer getSymbol() {
		return this.symbol;
	}
	
	public void setSymbol(Integer symbol) {
		Integer oldValue = getSymbol();
		this.symbol = symbol;
		firePropertyChange("symbol", oldValue, getSymbol());
	}
	
	public String getLocationId() {
		return this.locationId;
	}
	
	public void setLocationId(String locationId) {
		String oldValue = getLocationId();
		this.locationId = locationId;
		firePropertyChange("locationId", oldValue, getLocationId());
	}

	public String getLocationName() {
		return this.locationName;
	}
	
	public void setLocationName(String locationName) {
		final String oldValue = getLocationName();
		this.locationName = locationName;
		firePropertyChange("locationName", oldValue, getLocationName());
	}

	
	@Override
	public boolean equals(Object obj) {
		// No identity shortcut here, but an instance still equals itself because every field
		// compared below is equal to itself.
		if (obj == null) {
			return false;
		} else if (obj.getClass() != this.getClass()) {
			return false;
		}
		
		final WeatherInfo that = (WeatherInfo) obj;
		return Objects.equals(this.getBackgroundColor(), that.getBackgroundColor())
				&& Objects.equals(this.getCentigrade(), that.getCentigrade())
				&& Objects.equals(this.getDate(), that.getDate())
				&& Objects.equals(this.getForegroundColor(), that.getForegroundColor())
				&& Objects.equals(this.getLocationId(), that.getLocationId())
				&& Objects.equals(this.getLocationName(), that.getLocationName())
				&& Objects.equals(this.getSymbol(), that.getSymbol());
	}
	
	/**
	 * Uses the same seven getters as equals, so equal readings hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(
			this.getBackgroundColor(),
			this.getCentigrade(),
			this.getDate(),
			this.getForegroundColor(),
			this.getLocationId(),
			this.getLocationName(),
			this.getSymbol()
		);
	}
	
	/**
	 * Gives "locationId: locationName: date", e.g. "42: Bern: " followed by Date.toString();
	 * missing parts print as "null".
	 */
	@Override
	@NonNull
	public String toString() {
		return getLocationId() + ": " + getLocationName() + ": " + getDate();
	}
}
