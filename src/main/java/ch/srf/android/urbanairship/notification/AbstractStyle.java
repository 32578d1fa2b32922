package ch.srf.android.urbanairship.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ch.srf.android.R;
import ch.srf.android.core.util.StringResource;

import com.urbanairship.push.PushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the notification of one push. The BuildConfig fields UA_NOTIFICATION_STYLE_DEFAULT,
 * _TEXT and _PICTURE name the subclasses; each is created through its public no-argument
 * constructor for one push, which {@link StyleNotificationProvider} hands over before calling
 * {@link #attach(NotificationCompat.Builder)}.
 * <p>
 * Subclasses may add action buttons with {@link #addAction(ActionBuilder)} before the inherited
 * attach fills the builder.
 */
public abstract class AbstractStyle {

    private final List<ActionBuilder> actions = new ArrayList<>();
    private Context context;
    private PushMessage message;
    private int notificationId;

    void setup(@NonNull Context context, @NonNull PushMessage message, int notificationId) {
        this.context = context;
        this.message = message;
        this.notificationId = notificationId;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public PushMessage getMessage() {
        return message;
    }

    /**
     * The link of the push, {@link Uri#EMPTY} when it has none.
     */
    @NonNull
    public Uri getUri() {
        String deepLink = message.getDeepLink();
        return deepLink != null ? Uri.parse(deepLink.trim()) : Uri.EMPTY;
    }

    /**
     * The id the notification is posted under, e.g. to cancel it from an action.
     */
    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Adds an action button; the buttons appear in the order added.
     */
    public void addAction(@NonNull ActionBuilder action) {
        actions.add(action);
    }

    /**
     * Fills the builder with the push's title and text, the app's icon and colour, the tap that
     * opens the push (through {@link IntentReceiver}) and the added actions.
     *
     * @return the builder
     */
    public NotificationCompat.Builder attach(NotificationCompat.Builder builder) {
        String title = message.getTitle();
        builder.setSmallIcon(R.drawable.push_notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.push_notification_color))
                .setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message.getAlert())
                .setTicker(message.getAlert())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                // Before Android O there is no channel to carry the sound.
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setContentIntent(IntentReceiver.createContentIntent(context, message, notificationId));
        for (ActionBuilder action : actions) {
            builder.addAction(action.build(context));
        }
        return builder;
    }

    /**
     * Describes one action button of a notification: what its tap starts, its icon and label.
     */
    public static class ActionBuilder {

        /**
         * What the action's intent is handed to.
         */
        public enum ActionType {
            ACTIVITY
        }

        private ActionType type;
        private Intent intent;
        @DrawableRes
        private int icon;
        private StringResource title;
        private int requestCode;

        public ActionBuilder as(@NonNull ActionType type) {
            this.type = type;
            return this;
        }

        public ActionBuilder from(@NonNull Intent intent) {
            this.intent = intent;
            return this;
        }

        public ActionBuilder with(@DrawableRes int icon) {
            this.icon = icon;
            return this;
        }

        public ActionBuilder with(@NonNull StringResource title) {
            this.title = title;
            return this;
        }

        /**
         * Keeps the pending intents of different actions apart; actions with equal intents and
         * request codes share one.
         */
        public ActionBuilder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        @NonNull
        NotificationCompat.Action build(@NonNull Context context) {
            if (type != ActionType.ACTIVITY || intent == null) {
                throw new IllegalStateException("action needs a type and an intent - type: " + type + ", intent: " + intent);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, IntentReceiver.pendingIntentFlags());
            return new NotificationCompat.Action.Builder(icon, title != null ? title.compile(context) : null, pendingIntent).build();
        }
    }
}
