package ch.srf.android.newsapp.entity.json;

import ch.srf.android.newsapp.entity.Setting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Base of the JSON values kept in a setting. Gson reads them from the setting's JSON and writes
 * them back as the setting's value: toString() is that JSON.
 */
public abstract class AbstractJson {

    protected static <T> T valuesOf(JsonElement json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }

    /**
     * A new, unsaved setting holding this value.
     */
    public abstract Setting toSetting();

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
