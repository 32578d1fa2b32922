/*
 * Feeds push messages into the push SDK's `deliverPush` and inspects the notifications the app
 * posts for them: channel sound, style, title and text, and whether a bookmark action is attached.
 * It then fires a notification's content or action intent and follows the screens it opens. Each
 * test starts a new process and launches the app first, so the SDK is ready and the notification
 * manager is empty. `push` builds a message with a fixed title and text, and `deliver` posts it
 * and returns the one new notification.
 */
package ch.srf.android.newsapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.activity.ArticleActivity;
import ch.srf.android.newsapp.activity.MainActivity;
import ch.srf.android.newsapp.persistence.OrmDatabase;
import ch.srf.android.urbanairship.util.ConfigUtil;

import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.util.Collections;
import java.util.List;

import standin.server.StandInServer;

/**
 * J16: a push arriving through the push SDK becomes a notification in the app's channel; its tap
 * opens the linked screen, its bookmark action stores the article.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * The article every push links to; the server serves its teaser picture and its web view, and
     * it is the article expected in the bookmark table.
     */
    private static final String ARTICLE_ID = "19000001";

    /**
     * Fetched after launch in each test, and read through Robolectric's shadow to list the posted
     * notifications.
     */
    private NotificationManager notificationManager;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void startApp() throws Exception {
        // A fresh process clears notifications, bookmarks and push settings left by the previous
        // test.
        Host.newProcess();
        Host.launch(null);
        notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void articlePushShowsPictureNotificationWhoseTapOpensArticleAndWhoseBookmarkActionStoresIt() throws Exception {
        Notification notification = deliver(push("srf://article?id=" + ARTICLE_ID, PushMessage.STYLE_BIG_PICTURE,
                "https://www.broadcaster.example/static/cms/images/teaser/" + ARTICLE_ID + ".png"));

        // in the app's channel, which carries the app's sound
        NotificationChannel channel = notificationManager.getNotificationChannel(notification.getChannelId());
        assertNotNull(channel);
        // The channel's sound URI ends in a resource id; resolving it back to its entry name shows
        // the app's own sound is used.
        assertEquals("notification_sound", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(
                Integer.parseInt(channel.getSound().getLastPathSegment())));
        // picture style, the picture loaded from the server
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // The picture extra is present only when the teaser image was fetched from the server.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Eilmeldung", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bundesrat legt neue Vorlage vor", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // the tap opens the article
        Activity article = Host.follow(Host.start(shadowOf(notification.contentIntent).getSavedIntent()));
        assertTrue(article instanceof ArticleActivity);
        assertTrue(Host.visibleTexts(article).contains("[web] https://www.broadcaster.example/article/" + ARTICLE_ID + "/webview"));

        // the bookmark action stores the article, confirms and takes the notification away
        Notification posted = deliver(push("srf://article?id=" + ARTICLE_ID, null, null));
        assertEquals(1, posted.actions.length);
        assertEquals("Lesezeichen", String.valueOf(posted.actions[0].title));
        Host.follow(Host.start(shadowOf(posted.actions[0].actionIntent).getSavedIntent()));
        Host.idle();
        assertEquals(1, db().getBookmarkCount(ARTICLE_ID));
        assertEquals("Der Artikel wurde zu den Lesezeichen hinzugefügt.", ShadowToast.getTextOfLatestToast());
        // After a successful bookmark, the notification is cancelled and none remain.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void styleAndBookmarkActionFollowThePush() throws Exception {
        // a long text: the text style (the library's, which offers no bookmark)
        Notification text = deliver(push("srf://article?id=" + ARTICLE_ID, PushMessage.STYLE_BIG_TEXT, null));
        assertEquals(Notification.BigTextStyle.class.getName(), text.extras.getString(Notification.EXTRA_TEMPLATE));
        // a picture that can't be loaded: a plain notification, still with the bookmark
        Notification noPicture = deliver(push("srf://article?id=" + ARTICLE_ID, PushMessage.STYLE_BIG_PICTURE,
                "https://www.broadcaster.example/static/cms/images/teaser/missing.png"));
        // A null template means the plain style: the picture URL answers with nothing loadable.
        assertNull(noPicture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(1, noPicture.actions.length);
        // only an article gets the bookmark action: a section, a legacy article link (rewritten) 
        Notification section = deliver(push("srf://landingpage?id=1701", null, null));
        // A non-article link gets no actions at all, so the array is null rather than empty.
        assertNull(section.actions);
        Notification legacy = deliver(push("srf://item?id=" + ARTICLE_ID, null, null));
        // The legacy "item" link is treated as an article link and still gets the bookmark action.
        assertEquals(1, legacy.actions.length);
    }

    @Test
    public void noNotificationWithoutTextOrWithPushSwitchedOff() throws Exception {
        Bundle noText = new Bundle();
        noText.putString(PushMessage.EXTRA_DEEP_LINK, "srf://article?id=" + ARTICLE_ID);
        // Delivered directly instead of through `deliver`, which would assert that a notification
        // was posted.
        UAirship.shared().getPushManager().deliverPush(new PushMessage(noText));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        // Switching every push topic off stops even a complete push from posting.
        ConfigUtil.setEnabled(Collections.emptySet());
        UAirship.shared().getPushManager().deliverPush(push("srf://article?id=" + ARTICLE_ID, null, null));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void tapWithoutLinkOrWithUnknownLinkOpensTheStartScreen() throws Exception {
        Notification noLink = deliver(push(null, null, null));
        Activity opened = Host.follow(Host.start(shadowOf(noLink.contentIntent).getSavedIntent()));
        assertTrue(opened instanceof MainActivity);
        // The tap also removes the notification.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        Notification unknown = deliver(push("srf://nosuchscreen?id=1", null, null));
        opened = Host.follow(Host.start(shadowOf(unknown.contentIntent).getSavedIntent()));
        assertTrue(opened instanceof MainActivity);
    }

    @Test
    public void failedBookmarkShowsTheErrorAndKeepsTheNotification() throws Exception {
        Notification posted = deliver(push("srf://article?id=" + ARTICLE_ID, null, null));
        // the server can't be reached when the action is tapped
        StandInServer.get().goOffline();
        // `finally` puts the server back even when following the action throws, so later tests
        // keep their network.
        try {
            Host.follow(Host.start(shadowOf(posted.actions[0].actionIntent).getSavedIntent()));
            Host.idle();
        } finally {
            StandInServer.get().install();
        }
        assertEquals(0, db().getBookmarkCount(ARTICLE_ID));
        assertEquals(RuntimeEnvironment.getApplication().getString(ch.srf.android.newsapp.R.string.notification_action_bookmark_error),
                ShadowToast.getTextOfLatestToast());
        // Unlike the successful case, the notification stays posted so that the action can be
        // tried again.
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
    }

    /**
     * Title and alert are always set; the link, style and picture are added only when given, so
     * null leaves out each key entirely.
     */
    private static PushMessage push(String deepLink, String style, String pictureUrl) {
        Bundle data = new Bundle();
        data.putString(PushMessage.EXTRA_TITLE, "Eilmeldung");
        data.putString(PushMessage.EXTRA_ALERT, "Bundesrat legt neue Vorlage vor");
        if (deepLink != null) {
            data.putString(PushMessage.EXTRA_DEEP_LINK, deepLink);
        }
        if (style != null) {
            data.putString(PushMessage.EXTRA_STYLE, style);
        }
        if (pictureUrl != null) {
            data.putString(PushMessage.EXTRA_PICTURE_URL, pictureUrl);
        }
        return new PushMessage(data);
    }

    /** Delivers the push as the messaging service would and returns the notification posted for it. */
    private Notification deliver(PushMessage message) throws Exception {
        // Counts the notifications before delivery, so that exactly one new notification must
        // appear, and the last one in the list is taken as it.
        int before = shadowOf(notificationManager).getAllNotifications().size();
        UAirship.shared().getPushManager().deliverPush(message);
        Host.idle();
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(before + 1, notifications.size());
        return notifications.get(notifications.size() - 1);
    }

    private static OrmDatabase db() {
        // The app's database as wired in its bean configuration, read for bookmark counts.
        return BeanConfig.ormDatabaseBean.get(RuntimeEnvironment.getApplication());
    }
}
