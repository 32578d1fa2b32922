/*
 * Before the parent style attaches to the builder, this style is handed to the bookmark route,
 * which may add its bookmark action to the notification.
 */
package ch.srf.android.newsapp.push;

import androidx.core.app.NotificationCompat;

import ch.srf.android.newsapp.route.CreateBookmarkRoute;

public class DefaultStyle extends ch.srf.android.urbanairship.notification.DefaultStyle {

  @Override
  public NotificationCompat.Builder attach(NotificationCompat.Builder builder) {
    CreateBookmarkRoute.provideBookmarkActionIfSuitable(DefaultStyle.this);
    return super.attach(builder);
  }
}
