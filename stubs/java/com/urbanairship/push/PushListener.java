// Stand-in for the push SDK's push listener (com.urbanairship.push.PushListener), which no
// registry serves.
package com.urbanairship.push;

import androidx.annotation.NonNull;

/** Told about every push the SDK receives, after its notification (if any) has been posted. */
public interface PushListener {
    void onPushReceived(@NonNull PushMessage message, boolean notificationPosted);
}
