/*
 * Adds a bookmark button to push notifications that point at an article, and handles the deeplink
 * that button fires. The button opens a createbookmark deeplink that carries the article id and
 * notification id. The route for that deeplink creates a BookmarkCreator and returns its Defer.
 * The creator registers with the application and waits for a bean context. It then creates the
 * bookmark, logs an analytics event, shows a toast and cancels the notification. Its Defer
 * resolves true on success and false on failure.
 */
package ch.srf.android.newsapp.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import ch.srf.android.Srf;
import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.deeplink.model.Route;
import ch.srf.android.deeplink.model.RouteMatch;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.util.Deeplink;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.application.Application;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.route.schema.CreateBookmark;
import ch.srf.android.newsapp.util.DeeplinkUtil;
import ch.srf.android.urbanairship.notification.AbstractStyle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CreateBookmarkRoute extends Route<CreateBookmark> {

    public CreateBookmarkRoute(@NonNull final String pattern) {
        super(pattern, (match, context) -> {
            BookmarkCreator bookmarkCreator = new BookmarkCreator(context, match);
            return bookmarkCreator.waitForFinishing();
        });
    }

    /**
     * Notifications whose URI is not an article deeplink are left unchanged. A parse failure is
     * logged as a warning and no action is added.
     */
    public static void provideBookmarkActionIfSuitable(AbstractStyle abstractStyle) {
        TypedUri typedUri = TypedUri.newInstance(abstractStyle.getUri());
        try {
            if (DeeplinkUtil.isArticle(typedUri)) {
                Article article = (Article) Deeplink.toSchemaObject(typedUri);
                int notificationId = abstractStyle.getNotificationId();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri.Builder uriBuilder = Uri.parse(Srf.Configuration.getDeepLinkSchema().first + "://createbookmark").buildUpon();
                uriBuilder.appendQueryParameter("articleId", article.getId());
                uriBuilder.appendQueryParameter("notificationId", Integer.toString(notificationId));
                intent.setData(uriBuilder.build());
                intent.putExtra("articleId", article.getId());
                intent.putExtra("notificationId", notificationId);
                // The request code comes from the article id's hash, so actions for one article
                // always share a code.
                abstractStyle.addAction(new AbstractStyle.ActionBuilder().as(AbstractStyle.ActionBuilder.ActionType.ACTIVITY).from(intent).with(R.drawable.bookmarksmall_icon_android).with(new StringResource(R.string.notification_action_bookmark)).requestCode(article.getId().hashCode()));
            }
        } catch (SchemaParserException e) {
            LogHelper.log(abstractStyle, LogHelper.WARN, e.getMessage());
        }
    }

    private static void sendAnalytics(String articleId, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("articleId", articleId);
        FirebaseAnalytics.getInstance(context).logEvent("push_notification_bookmark_action", bundle);
    }

    /**
     * The constructor registers the creator with the application. The application then calls
     * setBeanContext, and only at that point is the bookmark reducer used.
     */
    private static class BookmarkCreator implements BeanContextAware {

        /**
         * Handed to the router right away and resolved later in the success or error callback.
         */
        private final Defer<Boolean> defer = new Defer<>();
        private Context context;
        private RouteMatch<CreateBookmark> routeMatch;

        BookmarkCreator(@NonNull Context context, @NonNull RouteMatch<CreateBookmark> routeMatch) {
            this.context = context;
            this.routeMatch = routeMatch;
            getApplication().addBeanContextAware(this);
        }

        Defer<Boolean> waitForFinishing() {
            return defer;
        }

        @Override
        public void setBeanContext(BeanContext beanContext) {
            // Unregisters first, so the creator acts once per registration.
            getApplication().removeBeanContextAware(this);
            String articleId = routeMatch.getDeeplink().getArticleId();
            int notificationId = routeMatch.getDeeplink().getNotificationId();
            BeanConfig.bookmarkReducerBean.get(context).createBookmark(articleId, new Callback2<Bookmark>(bookmark -> {
                sendAnalytics(articleId, context);
                new Toaster(context).show(R.string.notification_action_bookmark_success);
                // Cancels the notification that carried the action, using the id from the
                // deeplink. On error the notification stays.
                NotificationManagerCompat.from(context).cancel(notificationId);
                defer.done(true);
                return bookmark;
            }, e -> {
                LogHelper.log(context, LogHelper.ERROR, "push notification bookmark action for article: " + articleId, e);
                new Toaster(context).show(R.string.notification_action_bookmark_error);
                defer.done(false);
                return e;
            }));
        }

        @Override
        public ch.srf.android.bean.BeanContext getBeanContext() {
            return null;
        }

        /**
         * The cast requires the app's application context to be this app's Application class.
         */
        private Application getApplication() {
            return (Application) context.getApplicationContext();
        }
    }
}
