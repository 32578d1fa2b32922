/*
 * Holds the selected environment name and the list of selectable names as JSON, stored as the
 * user_dev Setting named environment. valuesOf reads it back from a Setting, and toSetting writes
 * its string form as the value.
 */
package ch.srf.android.newsapp.entity.json;

import ch.srf.android.core.util.Environment;
import ch.srf.android.newsapp.entity.Setting;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EnvironmentJson extends AbstractJson {
    @SerializedName("selected")
    private String selected;

    @SerializedName("values")
    private List<String> values;

    public static EnvironmentJson valuesOf(Setting setting) {
        return valuesOf(setting.getJson(), EnvironmentJson.class);
    }

    @Override
    public Setting toSetting() {
        Setting setting = new Setting();
        setting.setName("environment");
        setting.setDatatype("json");
        setting.setRole("user_dev");
        setting.setValue(toString());
        return setting;
    }

    /**
     * Converts the stored name with Environment.valueOf, so selected must hold a name that this
     * method accepts.
     */
    public Environment toEnvironment() {
        return Environment.valueOf(selected);
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
