// Stand-in for the push SDK's push manager (com.urbanairship.push.PushManager), which no registry
// serves: the channel, its tags and the opt-in, and the delivery of a push to the application.
package com.urbanairship.push;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Push side of the SDK. Channel id, tags and the user's opt-in are kept in the SDK's preferences,
 * so they survive a restart.
 */
public class PushManager {

    private static final String TAG = "PushManager";
    private static final String PREFERENCES = "com.urbanairship.push";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String KEY_LAST_NOTIFICATION_ID = "last_notification_id";
    private static final int FIRST_NOTIFICATION_ID = 1000;

    private final Context context;
    private final SharedPreferences preferences;
    private volatile NotificationProvider notificationProvider;
    private volatile PushListener pushListener;

    public PushManager(@NonNull Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getString(KEY_CHANNEL_ID, null) == null) {
            preferences.edit().putString(KEY_CHANNEL_ID, UUID.randomUUID().toString()).apply();
        }
    }

    /** The id of this installation's push channel. */
    @NonNull
    public String getChannelId() {
        return preferences.getString(KEY_CHANNEL_ID, "");
    }

    /** Replaces the channel's tags: pushes are sent to the channels of their tags. */
    public void setTags(@NonNull Set<String> tags) {
        preferences.edit().putStringSet(KEY_TAGS, new HashSet<>(tags)).apply();
    }

    /** The user's opt-in: without it a push is received but no notification is posted. */
    public void setUserNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean getUserNotificationsEnabled() {
        return preferences.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
    }

    public void setNotificationProvider(@Nullable NotificationProvider notificationProvider) {
        this.notificationProvider = notificationProvider;
    }

    public void setPushListener(@Nullable PushListener pushListener) {
        this.pushListener = pushListener;
    }

    /**
     * Delivers a push as it arrives from the messaging service: with the user's opt-in, the
     * application's provider builds its notification and the SDK posts it under a new id; then the
     * push listener is told. Runs on the calling thread (the messaging service's worker thread).
     */
    public void deliverPush(@NonNull PushMessage message) {
        boolean posted = false;
        NotificationProvider provider = notificationProvider;
        if (!getUserNotificationsEnabled()) {
            Log.i(TAG, "user notifications disabled, no notification for " + message);
        } else if (provider == null) {
            Log.w(TAG, "no notification provider, no notification for " + message);
        } else {
            int notificationId = nextNotificationId();
            Notification notification = provider.onCreateNotification(context, message, notificationId);
            if (notification != null) {
                NotificationManagerCompat.from(context).notify(notificationId, notification);
                posted = true;
            }
        }
        PushListener listener = pushListener;
        if (listener != null) {
            listener.onPushReceived(message, posted);
        }
    }

    private synchronized int nextNotificationId() {
        int id = preferences.getInt(KEY_LAST_NOTIFICATION_ID, FIRST_NOTIFICATION_ID - 1) + 1;
        preferences.edit().putInt(KEY_LAST_NOTIFICATION_ID, id).apply();
        return id;
    }
}
