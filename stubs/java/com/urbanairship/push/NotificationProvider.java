// Stand-in for the push SDK's notification provider (com.urbanairship.push.notifications), which
// no registry serves: the application builds the notification of a push.
package com.urbanairship.push;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds the notification that the SDK posts for a push. Called on the thread that delivers the
 * push, never the main thread on a device, so it may load a picture.
 */
public interface NotificationProvider {

    /**
     * @param notificationId the id the SDK posts the notification under
     * @return the notification, or null to post none
     */
    @Nullable
    Notification onCreateNotification(@NonNull Context context, @NonNull PushMessage message, int notificationId);
}
