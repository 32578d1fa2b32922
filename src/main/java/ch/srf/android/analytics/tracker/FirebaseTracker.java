/*
 * Turns analytics events into Firebase "screen_view" events and writes labelled values to
 * Crashlytics. Each event is described by a replaceable ContentDescriptionFactory; only events
 * whose description has a content type become a screen view, with class and name cut to 100
 * characters. provideContentDescriptionFactory pushes a new factory into every FirebaseTracker
 * registered in the configured analytics context.
 */
package ch.srf.android.analytics.tracker;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.analytics.content.ContentDescription;
import ch.srf.android.analytics.content.ContentDescriptionFactory;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseTracker implements Tracker {
    private ContentDescriptionFactory contentDescriptionFactory = new ContentDescriptionFactory();

    public static void provideContentDescriptionFactory(@NonNull ContentDescriptionFactory contentDescriptionFactory) {
        // Trackers of other types are skipped; if no FirebaseTracker is registered the factory is
        // not stored anywhere.
        Functions.each(Srf.Configuration.getAnalyticsContext().getTrackers(), tracker -> {
            if (tracker instanceof FirebaseTracker) {
                ((FirebaseTracker)tracker).setContentDescriptionFactory(contentDescriptionFactory);
            }
        });
    }

    public static void log(String label, Object value) {
        // String.valueOf turns null into "null", so a null value is still recorded.
        String stringValue = String.valueOf(value);
        // Only the custom key value is truncated; the log line below keeps the full string.
        FirebaseCrashlytics.getInstance().setCustomKey(label, truncate(stringValue));
        FirebaseCrashlytics.getInstance().log(label + ": " + stringValue);
    }

    @NonNull
    private static String truncate(@NonNull String value) {
        // A 150-character value becomes its first 100 characters; values of 100 or fewer are
        // returned unchanged.
        return value.length() > 100 ? value.substring(0, 100) : value;
    }

    public void setContentDescriptionFactory(@NonNull ContentDescriptionFactory contentDescriptionFactory) {
        this.contentDescriptionFactory = contentDescriptionFactory;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void sendEvent(@NonNull AnalyticsEvent<?> event) {
        Functions.uncheckedException(() -> {
            Bundle screenArgs = toScreenArgs(event);
            // A null bundle means the description had no content type, and nothing is sent to
            // Firebase.
            if (screenArgs != null) {
                if (LogHelper.isEnabled(LogHelper.DEBUG)) {
                    LogHelper.log(this, LogHelper.DEBUG, "Screen changed: {0}", screenArgs);
                }
                FirebaseAnalytics.getInstance(Srf.Configuration.getApplication()).logEvent("screen_view", screenArgs);
            }
        });
    }

    /**
     * Converts analytics arguments to Firebase screen details.
     *
     * @param event an AnalyticsEvent
     * @return the screen details, or null, if no valid screen could be found
     */
    @Nullable
    private Bundle toScreenArgs(@NonNull AnalyticsEvent<?> event) {
        ContentDescription contentDescription = contentDescriptionFactory.createContentDescription(event);
        if (contentDescription.getContentType() != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, truncate(contentDescription.getContentType()));
            // Joins id and title with a colon, so id "42" and title "Home" give "42:Home"; a null
            // id or title appears as "null".
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, truncate(contentDescription.getContentId() + ":" + contentDescription.getTitle()));
            return bundle;
        }
        else {
            return null;
        }
    }

}
