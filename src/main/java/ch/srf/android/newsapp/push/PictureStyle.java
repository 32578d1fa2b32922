/*
 * Before the parent picture style attaches to the builder, this style is handed to the bookmark
 * route, which may add its bookmark action.
 */
package ch.srf.android.newsapp.push;

import androidx.core.app.NotificationCompat;

import ch.srf.android.newsapp.route.CreateBookmarkRoute;

public class PictureStyle extends ch.srf.android.urbanairship.notification.PictureStyle {

  @Override
  public NotificationCompat.Builder attach(NotificationCompat.Builder builder) {
    CreateBookmarkRoute.provideBookmarkActionIfSuitable(PictureStyle.this);
    return super.attach(builder);
  }
}
