/*
 * Adds a picture on top of the parent style's setup. attach first lets the parent configure the
 * builder. It then downloads and decodes the image synchronously on the calling thread. Only a
 * decoded bitmap adds the big-picture style; a missing URL, a failed request or undecodable data
 * leaves the builder exactly as the parent left it.
 */
package ch.srf.android.urbanairship.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import ch.srf.android.core.helper.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picture: the expanded notification shows the push's picture, loaded from its address while the
 * notification is built (off the main thread). Without a picture it stays a plain notification.
 */
public class PictureStyle extends AbstractStyle {

    /**
     * Set separately for connecting and for reading, so one fetch can wait up to 10 s at each
     * stage before it fails with an IOException.
     */
    private static final int TIMEOUT_MS = 10000;

    @Override
    public NotificationCompat.Builder attach(NotificationCompat.Builder builder) {
        super.attach(builder);
        // Blocks until the download finishes, fails or times out.
        Bitmap picture = loadPicture(getMessage().getPictureUrl());
        if (picture != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(picture);
            if (getMessage().getSummary() != null) {
                style.setSummaryText(getMessage().getSummary());
            }
            // The same bitmap is the large icon in the collapsed view and the picture in the
            // expanded one.
            builder.setLargeIcon(picture).setStyle(style);
        }
        return builder;
    }

    @Nullable
    private Bitmap loadPicture(@Nullable String pictureUrl) {
        if (pictureUrl == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(pictureUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200, such as 404, gives no picture without the body ever being
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogHelper.log(this, LogHelper.WARN, "push picture not loaded - status: {0}, url: {1}", connection.getResponseCode(), pictureUrl);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data it cannot decode, so attach then skips the
                // style as well.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            // Catches malformed URLs (MalformedURLException is an IOException), timeouts and
            // connection failures; each is only logged.
            LogHelper.log(this, LogHelper.WARN, "push picture not loaded: " + pictureUrl, e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every exit path, including the early return after a non-200 status.
                connection.disconnect();
            }
        }
    }
}
