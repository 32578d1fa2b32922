/*
 * Holds the imprint HTML as JSON, stored as the system Setting named imprint with the largest int
 * value as its sort. valuesOf reads it back from a Setting's JSON.
 */
package ch.srf.android.newsapp.entity.json;

import ch.srf.android.newsapp.entity.Setting;

import com.google.gson.annotations.SerializedName;

public class ImprintJson extends AbstractJson {
    private static final int APP_STARTS_FIRST_TIME_RATING_CARD_SHOWN = 10;
    private static final int APP_STARTS_SECOND_TIME_RATING_CARD_SHOWN = 10;
    private static final int APP_STARTS_THIRD_TIME_RATING_CARD_SHOWN = 20;

    @SerializedName("html")
    private String html;

    public static ImprintJson valuesOf(Setting setting) {
        return valuesOf(setting.getJson(), ImprintJson.class);
    }

    @Override
    public Setting toSetting() {
        Setting setting = new Setting();
        setting.setName("imprint");
        setting.setDatatype("json");
        setting.setRole("system");
        setting.setValue(toString());
        setting.setSort(Integer.MAX_VALUE);
        return setting;
    }

    /**
     * Compacts the markup before storing it: newlines are removed and whitespace between a closing
     * > and the next < is dropped, so "</p>\n  <p>" becomes "</p><p>". A null argument throws
     * NullPointerException.
     */
    public void setHtml(String html) {
        this.html = html
                .replaceAll("\n", "")
                .replaceAll(">\\s*<", "><")
                .replaceAll("\"", "\\\"");
    }

    public String getHtml() {
        return html;
    }
}
