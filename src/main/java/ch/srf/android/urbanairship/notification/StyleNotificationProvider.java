package ch.srf.android.urbanairship.notification;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;

import com.urbanairship.push.NotificationProvider;
import com.urbanairship.push.PushMessage;

/**
 * Builds each push's notification with the style that the BuildConfig names for it: the picture
 * style for a big-picture push, the text style for a big-text push, the default style otherwise.
 */
public class StyleNotificationProvider implements NotificationProvider {

    private final String channelId;

    public StyleNotificationProvider(@NonNull String channelId) {
        this.channelId = channelId;
    }

    /**
     * A push without text, or one whose style can't be created, gets no notification.
     */
    @Nullable
    @Override
    public Notification onCreateNotification(@NonNull Context context, @NonNull PushMessage message, int notificationId) {
        if (message.getAlert() == null || message.getAlert().trim().isEmpty()) {
            LogHelper.log(this, LogHelper.INFO, "push without text, no notification: {0}", message);
            return null;
        }
        Class<? extends AbstractStyle> styleClass = getStyleClass(message);
        AbstractStyle style;
        try {
            style = styleClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            LogHelper.log(this, LogHelper.ERROR, "cannot create notification style: " + styleClass, e);
            return null;
        }
        style.setup(context, message, notificationId);
        return style.attach(new NotificationCompat.Builder(context, channelId)).build();
    }

    /**
     * A style the BuildConfig leaves empty falls back to the library's own.
     */
    @NonNull
    private Class<? extends AbstractStyle> getStyleClass(@NonNull PushMessage message) {
        Class<? extends AbstractStyle> styleClass;
        if (PushMessage.STYLE_BIG_PICTURE.equals(message.getStyle())) {
            styleClass = Srf.Configuration.getNotificationStyleClassPicture();
            return styleClass != null ? styleClass : PictureStyle.class;
        } else if (PushMessage.STYLE_BIG_TEXT.equals(message.getStyle())) {
            styleClass = Srf.Configuration.getNotificationStyleClassText();
            return styleClass != null ? styleClass : TextStyle.class;
        }
        styleClass = Srf.Configuration.getNotificationStyleClassDefault();
        return styleClass != null ? styleClass : DefaultStyle.class;
    }
}
