/*
 * Holds a news ticker entry whose uuid, title, date, description and category are all required
 * columns, plus a highlight flag that lives only in memory. getDateFormatted renders a timestamp
 * as a short label that depends on whether it falls today, yesterday or earlier.
 */
package ch.srf.android.newsapp.entity;

import android.content.Context;

import androidx.annotation.NonNull;

import ch.srf.android.core.entity.Entity;
import ch.srf.android.core.helper.DateHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;

import com.j256.ormlite.field.DatabaseField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class NewsTickerItem extends Entity {

	@DatabaseField(canBeNull = false, index = true)
	protected String uuid;

	@DatabaseField(canBeNull = false)
	protected String title;

	@DatabaseField(canBeNull = false)
	protected Date date;

	@DatabaseField(canBeNull = false)
	protected String description;

	@DatabaseField(canBeNull = false)
	protected String category;

	/**
	 * Has no DatabaseField, so it is not stored. It is also left out of equals and hashCode,
	 * though toString shows it.
	 */
	private boolean isHighlighted;

	/**
	 * Returns null when the context yields no ResourceHelper. The time is formatted as HH:mm and
	 * loses a leading zero, so 09:05 becomes 9:05. A date from today shows just that time, one
	 * from yesterday passes it to the yeserday_o_clock resource, and an older one passes
	 * DateHelper's date format and the time to date_o_clock.
	 */
	public static String getDateFormatted(Context context, Date date) {
		ResourceHelper resourceHelper = ContextUtil.getResourceHelper(context);
		if (resourceHelper == null) return null;
		DateHelper dateHelper = new DateHelper(context);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String time = new SimpleDateFormat("HH:mm", Locale.GERMAN).format(date);
		// Only the first character is checked, so 00:30 becomes 0:30.
		if (time.charAt(0) == '0') {
			// remove leading zero
			time = time.substring(1);
		}
		if (DateHelper.isDateFromToday(cal)) {
			return time;
		} else if (DateHelper.isDateFromYesterday(cal)) {
			return resourceHelper.getString(R.string.yeserday_o_clock, time);
		} else {
			return resourceHelper.getString(R.string.date_o_clock, dateHelper.getDateFormat().format(date), time);
		}
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		String oldValue = this.getUuid();
		this.uuid = uuid;
		this.firePropertyChange("uuid", oldValue, this.getUuid());
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		String oldValue = this.getTitle();
		this.title = title;
		this.firePropertyChange("title", oldValue, this.getTitle());
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		Date oldValue = this.getDate();
		this.date = date;
		this.firePropertyChange("date", oldValue, this.getDate());
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		String oldValue = this.getDescription();
		this.description = description;
		this.firePropertyChange("description", oldValue, this.getDescription());
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		String oldValue = this.getCategory();
		this.category = category;
		this.firePropertyChange("category", oldValue, this.getCategory());
	}

	public boolean isHighlighted() {
		return isHighlighted;
	}

	/**
	 * Fires a change like the persisted setters do, although the value is never stored.
	 */
	public void setHighlighted(boolean highlighted) {
		boolean oldValue = this.isHighlighted();
		this.isHighlighted = highlighted;
		this.firePropertyChange("highlighted", oldValue, this.isHighlighted());
	}

	/**
	 * Compares the persisted fields only; the database id from Entity and isHighlighted are
	 * ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		NewsTickerItem that = (NewsTickerItem) o;
		return Objects.equals(uuid, that.uuid)
			&& Objects.equals(title, that.title)
			&& Objects.equals(date, that.date)
			&& Objects.equals(description, that.description)
			&& Objects.equals(category, that.category);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid, title, date, description, category);
	}

	@Override
	@NonNull
	public String toString() {
		return "NewsTickerItem{" + "uuid='" + uuid + '\'' + ", title='" + title + '\'' + ", date=" + date + ", description='" + description + '\'' + ", category='" + category + '\'' + ", isHighlighted=" + isHighlighted + '}';
	}

}
