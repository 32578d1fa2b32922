package ch.srf.android.urbanairship.notification;

import androidx.core.app.NotificationCompat;

/**
 * Long text: the expanded notification shows the whole text and the push's summary.
 */
public class TextStyle extends AbstractStyle {

    @Override
    public NotificationCompat.Builder attach(NotificationCompat.Builder builder) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(getMessage().getAlert());
        if (getMessage().getSummary() != null) {
            style.setSummaryText(getMessage().getSummary());
        }
        return super.attach(builder).setStyle(style);
    }
}
