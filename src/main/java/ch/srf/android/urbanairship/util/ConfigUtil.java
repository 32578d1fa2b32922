package ch.srf.android.urbanairship.util;

import androidx.annotation.NonNull;

import ch.srf.android.core.helper.LogHelper;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.Set;

/**
 * Push configuration of this installation: the topics (tags) it receives pushes for.
 */
public class ConfigUtil {

    /**
     * Subscribes to exactly the given tags; an empty set turns push notifications off. Does
     * nothing while the push SDK is not flying.
     */
    public static void setEnabled(@NonNull Set<String> tags) {
        if (!UAirship.isFlying()) {
            LogHelper.log(ConfigUtil.class, LogHelper.WARN, "push not flying, tags not set: " + tags);
            return;
        }
        PushManager pushManager = UAirship.shared().getPushManager();
        pushManager.setTags(tags);
        pushManager.setUserNotificationsEnabled(!tags.isEmpty());
    }

    /**
     * Whether push notifications are on (false while the push SDK is not flying).
     */
    public static boolean isEnabled() {
        return UAirship.isFlying() && UAirship.shared().getPushManager().getUserNotificationsEnabled();
    }
}
