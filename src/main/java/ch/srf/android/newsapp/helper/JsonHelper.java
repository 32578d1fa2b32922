/*
 * Wraps a map of JSON-like values for typed reads. The map itself serves nested objects and lists,
 * while a JSONObject built from it answers scalar lookups with fixed defaults. Helpers returned by
 * getObject take over the parent's date format. Dates are parsed from strings with that format,
 * which defaults to a pattern with a numeric zone offset after the seconds.
 */
package ch.srf.android.newsapp.helper;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.srf.android.core.helper.AbstractHelper;
import ch.srf.android.core.util.Functions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class JsonHelper  extends AbstractHelper {
	private Map<String,Object> data;
	private JSONObject dataObject;
	private DateFormat dateFormat;

	public JsonHelper(Map<String, Object> data) {
		super();
		this.data = data;
		this.dataObject = new JSONObject(data);
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
	}

	public void setDateFormat(String format){
		// Patterns given as strings are parsed with the English locale, so month and day names are
		// read in English, unlike the default-locale pattern set in the constructor.
		setDateFormat(new SimpleDateFormat(format,Locale.ENGLISH));
	}

	public void setDateFormat(DateFormat format){
		this.dateFormat = format;
	}

	private String getDataAsString(String key){
		String target = dataObject.optString(key);
		// A missing key gives an empty string, and a value that turns into the text "null" is
		// treated the same, so callers get Java null in both cases.
		if (TextUtils.isEmpty(target) || "null".equals(target)) return null;
		return target;
	}

	public JsonHelper getObject(String key) {
		if (data.get(key) != null) {
			// The nested value must itself be a Map, or the cast fails.
			JsonHelper helper = new JsonHelper((Map<String, Object>) data .get(key));
			helper.setDateFormat(dateFormat);
			return helper;
		} else {
			return null;
		}
	}

	public String getString(String key) {
		String val = getDataAsString(key);
		if (val != null && val.length() > 0) {
			return val;
		} else {
			return null;
		}
	}

	public List<JsonHelper> getObjectList(String key) {
		return getObjectList(key, -1);
	}

	public List<JsonHelper> getObjectList(String key, int maxSize) {
		List<JsonHelper> objectList = new ArrayList<JsonHelper>();
		List<Map<String, Object>> list = (List<Map<String, Object>>) data.get(key);
		if (list != null) {
			for (Map<String, Object> dataMap : list) {
				JsonHelper helper = new JsonHelper(dataMap);
				objectList.add(helper);
				// -1 means no limit. For example, maxSize 2 on a five-element list stops after two
				// helpers. The size is checked only after each add, so 0 or other negative values
				// never stop early.
				if(maxSize != -1 && objectList.size() == maxSize) {
					break;
				}
			}
		}
		return objectList;
	}

	/**
	 * Missing or unparsable values give the default (0 or false) rather than null, and the same
	 * holds for the getters below.
	 */
	public Long getLong(String key) {
		return dataObject.optLong(key,0);
	}

	public Boolean getBoolean(String key) {
		return dataObject.optBoolean(key,false);
	}

	public Integer getInteger(String key) {
		return dataObject.optInt(key, 0);
	}

	public Double getDouble(String key) {
		return dataObject.optDouble(key, 0);
	}

	public Date getDate(String key) {
		String strDate = getDataAsString(key);
		if(strDate != null) {
			// The parse is wrapped because DateFormat.parse declares the checked ParseException,
			// which a plain lambda returning the result could not throw.
			return Functions.checkedException(() -> {
					return dateFormat.parse(strDate);
			});
		} else {
			return null;
		}
	}

	@NonNull
	@Override
	public String toString() {
		return dataObject.toString();
	}

}
