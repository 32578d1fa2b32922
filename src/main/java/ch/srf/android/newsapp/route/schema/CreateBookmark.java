/*
 * Declares a deeplink schema with the host constant createbookmark, whose two required parameters,
 * a notification id and an article id, are read and written through accessors.
 */
package ch.srf.android.newsapp.route.schema;

import androidx.annotation.NonNull;

import ch.srf.android.deeplink.schema.Deeplink;
import ch.srf.android.deeplink.schema.annotation.Required;

public interface CreateBookmark extends Deeplink {
    String HOST = "createbookmark";

    @NonNull
    @Required
    int getNotificationId();

    void setNotificationId(@NonNull int notificationId);

    @NonNull
    @Required
    String getArticleId();

    void setArticleId(@NonNull String articleId);
}
