package ch.srf.android.urbanairship;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.urbanairship.notification.StyleNotificationProvider;

import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

/**
 * Configures the push SDK once it is flying: creates the notification channel, lets the styles
 * that the BuildConfig names build each push's notification and hands every received push to the
 * configured {@link PushNotificationListener}.
 * <p>
 * The manifest names the app's subclass as the SDK's autopilot.
 */
public class AutoPilot extends Autopilot {

    /**
     * The channel every push notification is posted in.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "push";

    @Override
    public void onAirshipReady(@NonNull UAirship airship) {
        Context context = airship.getApplicationContext();

        // Channels only exist from Android O; older devices post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        airship.getPushManager().setNotificationProvider(new StyleNotificationProvider(NOTIFICATION_CHANNEL_ID));
        airship.getPushManager().setPushListener((message, notificationPosted) -> {
            PushNotificationListener listener = Srf.Configuration.getPushNotificationListener();
            if (listener != null) {
                listener.onPushReceived(context, message, notificationPosted);
            }
        });
        LogHelper.log(this, LogHelper.INFO, "push ready - channel id: {0}", airship.getPushManager().getChannelId());
    }

    /**
     * Lets a subclass adjust the notification channel (e.g. its sound) before it is registered;
     * Android fixes a channel's settings once it exists. Called from Android O on.
     *
     * @param channel the channel about to be registered
     */
    protected void onCreateNotificationChannel(NotificationChannel channel) {
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.push_channel_description));
        onCreateNotificationChannel(channel);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
