package ch.srf.android.urbanairship.notification;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import ch.srf.android.Srf;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.urbanairship.PushNotificationListener;

import com.urbanairship.push.PushMessage;

/**
 * Receives the tap on a push notification: an activity without a view that hands the push to the
 * configured {@link PushNotificationListener} and finishes. Its intent names this class as
 * referrer, and screens started from it take that over, so they count as opened from a push.
 */
public class IntentReceiver extends Activity {

    static final String EXTRA_PUSH_MESSAGE = "ch.srf.android.urbanairship.PUSH_MESSAGE";
    static final String EXTRA_NOTIFICATION_ID = "ch.srf.android.urbanairship.NOTIFICATION_ID";
    private static final String EXTRA_CALLER = "param.core.caller";

    /**
     * The intent that a tap on the given push's notification fires.
     */
    @NonNull
    static PendingIntent createContentIntent(@NonNull Context context, @NonNull PushMessage message, int notificationId) {
        Intent intent = new Intent(context, IntentReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PUSH_MESSAGE, message.toBundle());
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_CALLER, new Referrer(IntentReceiver.class));
        // The notification id as request code keeps the intents of different notifications apart.
        return PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlags());
    }

    static int pendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle data = intent.getBundleExtra(EXTRA_PUSH_MESSAGE);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        if (data != null) {
            PushMessage message = new PushMessage(data);
            NotificationManagerCompat.from(this).cancel(notificationId);
            PushNotificationListener listener = Srf.Configuration.getPushNotificationListener();
            boolean handled = listener != null && listener.onNotificationOpened(this, message, notificationId);
            if (!handled) {
                openApp();
            }
        } else {
            LogHelper.log(this, LogHelper.WARN, "no push in intent: {0}", intent);
        }
        finish();
    }

    private void openApp() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtra(EXTRA_CALLER, new Referrer(IntentReceiver.class));
            startActivity(launch);
        } else {
            LogHelper.log(this, LogHelper.WARN, "no launcher activity in package: {0}", getPackageName());
        }
    }
}
