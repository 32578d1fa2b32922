package ch.srf.android.urbanairship.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.deeplink.router.Router;
import ch.srf.android.urbanairship.PushNotificationListener;

import com.urbanairship.push.PushMessage;

/**
 * Default push handler: a tapped notification opens its push's link through the deeplink router,
 * which starts the matching screen (or its fallback for an unknown link).
 */
public class PushNotificationAdapterDeeplink implements PushNotificationListener {

    @Override
    public void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted) {
        LogHelper.log(this, LogHelper.INFO, "push received - notification posted: {0}, message: {1}", notificationPosted, message);
    }

    /**
     * A push without a link, or an app without a router, is left to the caller, which opens the
     * start screen.
     */
    @Override
    public boolean onNotificationOpened(@NonNull Activity activity, @NonNull PushMessage message, int notificationId) {
        String deepLink = message.getDeepLink();
        if (deepLink == null || deepLink.trim().isEmpty()) {
            return false;
        }
        Router router = Srf.Configuration.getDeeplinkRouter();
        if (router == null) {
            LogHelper.log(this, LogHelper.WARN, "no deeplink router to open push link: {0}", deepLink);
            return false;
        }
        // The activity is the routing context, so the started screen takes over its referrer.
        router.doRoute(Uri.parse(deepLink.trim()), activity);
        return true;
    }
}
