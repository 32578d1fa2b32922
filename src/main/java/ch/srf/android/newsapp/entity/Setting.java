/*
 * Holds one named configuration entry as a string value plus a datatype tag, persisted through
 * ORMLite columns and exposed to Gson. The datatype is never passed in directly by callers of
 * setValue: it is inferred from the runtime class or from the text, then written before the value
 * so both fields stay in step. The typed getters (getInteger, getBoolean, getString, getJson) each
 * check that tag and throw IllegalArgumentException on a mismatch before converting the stored
 * text. Every setter reports the old and new value through the inherited firePropertyChange, and
 * equality depends only on name, value and datatype.
 */
package ch.srf.android.newsapp.entity;

import ch.srf.android.core.entity.Entity;
import ch.srf.android.core.util.StringUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Objects;

public class Setting extends Entity {
	
	/**
	 * Datatype tags written by setValue and checked by the typed getters; the stored datatype
	 * column holds one of these four strings.
	 */
	public static final String DATATYPE_BOOLEAN = "boolean";
	public static final String DATATYPE_INTEGER = "integer";
	public static final String DATATYPE_STRING  = "string";
	public static final String DATATYPE_JSON    = "json";
	
	/**
	 * Keys stored in the name column, used to look up individual settings.
	 */
	public static final String NAME_IMPRINT                        = "imprint";
	
	public static final String NAME_AUTOPLAY_ENABLED               = "autoplayEnabled";
	public static final String NAME_AUTOPLAY_WIFI_ENABLED          = "autoplayWifiEnabled";
	public static final String NAME_ACTIVE_BOOKMARKS               = "activeBookmarks";
	public static final String NAME_TOOLTIP_BOOKMARK_ENABLED       = "tooltipBookmarkEnabled";
	public static final String NAME_ENVIRONMENT                    = "environment";
	public static final String NAME_TVP_HOST_OVERRIDE              = "tvpHostOverride";
	public static final String NAME_PROFILER_ENABLED               = "profilerEnabled";
	public static final String NAME_CACHE_ENABLED                  = "cacheEnabled";
	public static final String NAME_REGIONAL_TEASER_REGION_ID      = "regionalTeaserRegionId";
	public static final String NAME_LANDINGPAGE_AUTO_REFRESH       = "landingpageAutoRefresh";
	public static final String NAME_LANDINGPAGE_IMAGES_ENABLED     = "landingPageImagesEnabled";
	public static final String NAME_PUSH_NEWS_ENABLED              = "pushNewsEnabled";
	public static final String NAME_PUSH_NEWS_UPDATE_EVENING_ENABLED = "pushNewsUpdateEnabled";
	public static final String NAME_PUSH_NEWS_UPDATE_MORNING_ENABLED = "pushNewsUpdateMorningEnabled";
	public static final String NAME_PUSH_SPORT_ENABLED             = "pushSportEnabled";
	public static final String NAME_PUSH_NEWS_BACKGROUND_ENABLED   = "pushNewsBackgroundEnabled";
	public static final String NAME_APP_CONFIG                     = "appConfig";
	public static final String NAME_PLAYER_BACKGROUND_LEGACY_ENABLED= "playerBackgroundLegacyEnabled";
	public static final String NAME_CRASH                          = "crash";

    public static final String NAME_APP_START_SETTING             = "appStartSetting";

	// Deprecated Settings
	@Deprecated
	public static final String NAME_APP_RATED                      = "appRated";
	@Deprecated
	public static final String NAME_APP_START_COUNT                = "appStartCount";
	@Deprecated
	public static final String NAME_LANDINGPAGE_LAYOUT             = "landingPageLayout";
	@Deprecated
	public static final String NAME_LANDINGPAGE_NAVIGATION         = "topMenu";
	@Deprecated
	public static final String NAME_PUSH_ENABLED                   = "pushEnabled";
	@Deprecated
	public static final String NAME_SWISSTXT_ENABLED               = "swissTxtEnabled";
	@Deprecated
	public static final String NAME_TEASER_SHOW_TIMESTAMP          = "teaserShowTimestamp";
	@Deprecated
	public static final String NAME_TOOLTIP_PUSH_ENABLED           = "tooltipPushEnabled";
	@Deprecated
	public static final String NAME_USE_NEW_ARTICLE_WEBVIEW_ENABLED= "useNewArticleWebViewEnabled";
	@Deprecated
	public static final String NAME_FONT_SIZE                      = "fontSize";
	@Deprecated
	public static final String NAME_RATING_CARD_ENABLED            = "feedbackCardEnabled";
	@Deprecated
	public static final String NAME_TEST_LIVE_CENTER_TEASER_ENABLED= "testLiveCenterTeaserEnabled";
	@Deprecated
	public static final String NAME_TEST_VOTE_TEASER_ENABLED       = "testVoteTeaserEnabled";

	/**
	 * Values for the role column.
	 */
	public static final String ROLE_SYSTEM      = "system";
	public static final String ROLE_USER        = "user";
	public static final String ROLE_USER_DEV    = "user_dev";
	public static final String ROLE_USER_PHONE  = "user_phone";
	public static final String ROLE_USER_TABLET = "user_tablet";
	
	/**
	 * Key of the setting, compared in equals and hashCode.
	 */
	@DatabaseField(canBeNull = false)
	@Expose protected String name;
	/**
	 * Always the textual form of the value; the typed getters parse it back according to datatype.
	 */
	@DatabaseField(canBeNull = false)
	@Expose protected String value;
	@DatabaseField(canBeNull = false)
	@Expose protected String datatype;
	/**
	 * The only nullable column here; not part of equals or hashCode.
	 */
	@DatabaseField
	@Expose protected Integer sort;
	@DatabaseField(canBeNull = false)
	@Expose protected String role;
	
	public String getDatatype() {
		return this.datatype;
	}
	
	public void setDatatype(String datatype) {
		String oldValue = getDatatype();
		this.datatype = datatype;
		firePropertyChange("datatype", oldValue, getDatatype());
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		String oldValue = getName();
		this.name = name;
		firePropertyChange("name", oldValue, getName());
	}
	
	/**
	 * Defaults to 0 when the stored text is null or empty; any other text goes to
	 * Integer.parseInt, which throws NumberFormatException on non-numeric text such as "abc".
	 */
	public Integer getInteger() {
		Integer integer = 0;
		if (!Setting.DATATYPE_INTEGER.equals(this.getDatatype())) {
			throw new IllegalArgumentException(StringUtils.format("setting {0} ({1})", this.getName(), this.getDatatype()));
		}
		if(this.getValue() != null && this.getValue().length() > 0) {
			integer = Integer.parseInt(this.getValue());
		}
		return integer;
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case; "yes", "1", empty or null
	 * all give false.
	 */
	public Boolean getBoolean() {
		if (!Setting.DATATYPE_BOOLEAN.equals(this.getDatatype())) {
			throw new IllegalArgumentException(StringUtils.format("setting {0} ({1})", this.getName(), this.getDatatype()));
		}
		return Boolean.valueOf(this.getValue());
	}
	
	/**
	 * Integer settings are also accepted because their value is already kept as text, e.g. an
	 * integer setting holding "5" returns "5"; boolean and json settings throw.
	 */
	public String getString() {
		if (!Setting.DATATYPE_INTEGER.equals(this.getDatatype()) && !Setting.DATATYPE_STRING.equals(this.getDatatype())) {
			throw new IllegalArgumentException(StringUtils.format("setting {0} ({1})", this.getName(), this.getDatatype()));
		}
		return this.getValue();
	}

	/**
	 * Parses the stored text again on every call, so each call returns a fresh JsonElement.
	 */
	public JsonElement getJson() {
		if (!Setting.DATATYPE_JSON.equals(this.getDatatype())) {
			throw new IllegalArgumentException(StringUtils.format("setting {0} ({1})", this.getName(), this.getDatatype()));
		}
		return new JsonParser().parse(this.getValue());
	}

	public String getValue() {
		return this.value;
	}
	
	/**
	 * The value must not be null, because getClass() is called on it first. Examples: setValue(5)
	 * stores "5" as integer; setValue(5L) falls through to the JSON attempt, parses as a primitive
	 * and is stored as string "5"; setValue("hello") is also stored as string.
	 */
	public void setValue(Object value) {
		String stringValue= null;
		String datatype = Setting.DATATYPE_STRING;
		if (Boolean.class.equals(value.getClass()) || boolean.class.equals(value.getClass())) {
			datatype = Setting.DATATYPE_BOOLEAN;
			stringValue = value.toString();
		} else if (Integer.class.equals(value.getClass()) || int.class.equals(value.getClass())) {
			datatype = Setting.DATATYPE_INTEGER;
			stringValue = value.toString();
		} else {
			// Is JSON?
			try {
				// Only arrays and objects count as JSON; strings, numbers and JSON null parse to
				// primitives and are kept as plain strings below.
				JsonElement json = new JsonParser().parse(String.valueOf(value));
				if (json instanceof JsonArray || json instanceof JsonObject) {
					// Re-serialized by Gson, so the stored text is compact, e.g. "{ \"a\" : 1 }"
					// becomes "{\"a\":1}".
					stringValue = json.toString();
					datatype = Setting.DATATYPE_JSON;
				} else {
					stringValue = value.toString();
					datatype = Setting.DATATYPE_STRING;
				}
			} catch (Exception e) {
				stringValue = value.toString();
				datatype = Setting.DATATYPE_STRING;
			}
		}
		
		// The datatype is set before the value, so listeners on "datatype" fire while the old
		// value is still in place.
		setDatatype(datatype);
		
		String oldValue = getValue();
		this.value = stringValue;
		firePropertyChange("value", oldValue, getValue());
	}
	
	public Integer getSort() {
		return this.sort;
	}
	
	public void setSort(Integer sort) {
		Integer oldValue = getSort();
		this.sort = sort;
		firePropertyChange("sort", oldValue, getSort());
	}

	public String getRole() {
		return this.role;
	}
	
	public void setRole(String role) {
		String oldValue = getRole();
		this.role = role;
		firePropertyChange("role", oldValue, getRole());
	}
	
	/**
	 * Must agree with equals below: both use name, value and datatype only.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.getName(), this.getValue(), this.getDatatype());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
	    }
	    if (obj == null) {
	    	return false;
	    }
	    // Exact class match, so a subclass instance never equals a plain Setting even with the
	    // same fields.
	    if (obj.getClass() != this.getClass()) {
	        return false;
	    }
	    
    	Setting that = (Setting) obj;
    	return Objects.equals(this.getName(), that.getName())
    		&& Objects.equals(this.getValue(), that.getValue())
    		&& Objects.equals(this.getDatatype(), that.getDatatype());
	}

}
