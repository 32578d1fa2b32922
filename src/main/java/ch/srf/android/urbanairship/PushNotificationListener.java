package ch.srf.android.urbanairship;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.urbanairship.push.PushMessage;

/**
 * The app's push handler: told about each push and asked to open a tapped notification. The
 * BuildConfig field UA_PUSH_HANDLER names the implementation, which needs a public no-argument
 * constructor.
 */
public interface PushNotificationListener {

    /**
     * A push has arrived.
     *
     * @param notificationPosted whether a notification was posted for it
     */
    void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted);

    /**
     * The user tapped the notification of a push.
     *
     * @param activity       the activity that received the tap; screens started from it are
     *                       referred from the push
     * @param notificationId the id the notification was posted under
     * @return true when the push was handled, false to open the app's start screen instead
     */
    boolean onNotificationOpened(@NonNull Activity activity, @NonNull PushMessage message, int notificationId);
}
