/*
 * Gives each notification channel that the parent auto-pilot creates a custom sound from this
 * app's own package, typed as notification sonification.
 */
package ch.srf.android.newsapp.push;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import ch.srf.android.Srf;
import ch.srf.android.urbanairship.AutoPilot;

public class NewsAutoPilot extends AutoPilot {

  @Override
  protected void onCreateNotificationChannel(NotificationChannel channel) {
    // Notification channels and channel sounds exist only from API 26 (O), so on older devices
    // nothing is set here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      channel.setSound(Uri.parse("android.resource://" + Srf.Configuration.getApplication().getPackageName() + "/2131820550"),
          new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    }
  }
}
