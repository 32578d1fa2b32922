package ch.srg.srgmediaplayer.fragment.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.srgmediaplayer.fragment.R;

/**
 * What the media session and the playback notification show besides the media data: image sizes
 * and the screen a tap on the notification opens.
 */
public class IlServiceMetaDataProvider {

    /**
     * Width in pixels of the artwork published to the media session.
     */
    public int mediaSessionSize;

    @NonNull
    private final Context context;
    @NonNull
    private final LetterBoxUrlDecorator urlDecorator;
    private final int notificationSize;
    @Nullable
    private PendingIntent defaultNotificationPendingIntent;

    public IlServiceMetaDataProvider(@NonNull Context context, @NonNull LetterBoxUrlDecorator urlDecorator) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.urlDecorator = urlDecorator;
        this.mediaSessionSize = context.getResources().getDimensionPixelSize(R.dimen.letterbox_media_session_artwork_size);
        this.notificationSize = context.getResources().getDimensionPixelSize(R.dimen.letterbox_notification_icon_size);
    }

    /**
     * The image URL sized for the notification's large icon.
     */
    @Nullable
    public String decorateUrlWithSize(@Nullable String url) {
        return decorateUrlWithSize(url, notificationSize);
    }

    @Nullable
    public String decorateUrlWithSize(@Nullable String url, int size) {
        return urlDecorator.getUrl(url, size);
    }

    public void setDefaultNotificationPendingIntent(@Nullable PendingIntent pendingIntent) {
        this.defaultNotificationPendingIntent = pendingIntent;
    }

    /**
     * The intent set by the app, or one opening the app's launcher screen.
     */
    @Nullable
    public PendingIntent getDefaultNotificationPendingIntent() {
        if (defaultNotificationPendingIntent == null) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                defaultNotificationPendingIntent = PendingIntent.getActivity(context, 0, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
        }
        return defaultNotificationPendingIntent;
    }
}
