package ch.srf.android.core.preference.store;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.preference.Store;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Store on the application's SharedPreferences (file "ch.srf.android.core.preference"). Values are
 * kept as JSON text, so any type Gson can write and read back can be stored.
 * <p>
 * Created by Srf.Configuration from BuildConfig.PREFERENCE_STORE inside the Application
 * constructor, before the application has a base context, so the preferences are opened on first
 * use.
 */
public class PreferenceStore implements Store {

  private static final String NAME = "ch.srf.android.core.preference";

  private final Application application;
  private final Gson gson = new Gson();
  private SharedPreferences preferences;

  public PreferenceStore(Application application) {
    this.application = application;
  }

  @Override
  public <T> T get(String key, Class<T> type, T defaultValue) {
    String json = getPreferences().getString(key, null);
    if (json == null) {
      return defaultValue;
    }
    try {
      T value = gson.fromJson(json, type);
      return value != null ? value : defaultValue;
    } catch (JsonParseException e) {
      LogHelper.log(this, LogHelper.WARN, "stored value unreadable - key: " + key + ", type: " + type.getName(), e);
      return defaultValue;
    }
  }

  @Override
  public void put(String key, Object value) {
    SharedPreferences.Editor editor = getPreferences().edit();
    if (value == null) {
      editor.remove(key);
    } else {
      editor.putString(key, gson.toJson(value));
    }
    editor.apply();
  }

  @Override
  public <T> Defer<T> receive(String key, Class<T> type, T defaultValue) {
    return DeferFactory.getInstance().forAsyncTask(() -> get(key, type, defaultValue));
  }

  private synchronized SharedPreferences getPreferences() {
    if (preferences == null) {
      preferences = application.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
    return preferences;
  }
}
