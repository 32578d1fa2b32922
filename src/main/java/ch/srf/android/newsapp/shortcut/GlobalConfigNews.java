/*
 * Shortcut configuration that keeps the constructor values but lets a string preference named
 * shortcutMaxAge replace the maximum measurement age.
 */
package ch.srf.android.newsapp.shortcut;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.srf.android.Srf;
import ch.srf.android.shortcut.GlobalConfig;

public class GlobalConfigNews extends GlobalConfig {
    public GlobalConfigNews(long timeBetweenMeasurementsInMillis, int deleteTreshold, long shortcutDelayInMillis, int maxMeasurementAgeInMinutes) {
        super(timeBetweenMeasurementsInMillis, deleteTreshold, shortcutDelayInMillis, maxMeasurementAgeInMinutes);
        Context context = Srf.Configuration.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, so it is parsed here; when it is absent the
        // constructor argument is used, and a non-numeric value makes parseInt throw from the
        // constructor.
        String maxAge = prefs.getString("shortcutMaxAge", null);
        setMaxMeasurementAgeInMinutes(maxAge != null ? Integer.parseInt(maxAge) : maxMeasurementAgeInMinutes);
    }
}
