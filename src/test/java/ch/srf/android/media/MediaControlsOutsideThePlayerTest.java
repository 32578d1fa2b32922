/*
 * Checks playback control after the player activity has stopped, and the picture-in-picture mode.
 * The first test stops the activity and starts the services the app requested. It then reads the
 * single posted notification, checks that all of its pending intents are immutable, and uses its
 * actions and media-button intents to pause and resume the controller. Dismissing the notification
 * removes it and releases the media player. The second test turns on the picture-in-picture
 * feature, enters the mode through the player's button and replays the mode callbacks by hand. It
 * then toggles playback through the window's remote action. Helpers look up notification buttons
 * by the action string of their saved broadcast intent.
 */
package ch.srf.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ch.srf.android.R;
import ch.srf.android.media.activity.MediaPlayerActivity;
import ch.srf.android.media.receiver.PipPlayPauseReceiver;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import org.junit.Before;
import ch.srf.android.newsapp.AppStart.Host;
import standin.server.StandInServer;

/**
 * J18: the media notification and media buttons control the player once the user leaves it, and
 * picture-in-picture where the device allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaControlsOutsideThePlayerTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void closePlayers() {
        // Player activities left open would keep posting progress updates into the next test.
        Player.closeAll();
    }

    @Test
    public void leavingThePlayerPostsTheNotificationThatItsActionsAndMediaButtonsControl() throws Exception {
        ActivityController<MediaPlayerActivity> opened = Player.open("srf://media?urn=urn:srf:video:1001&type=video");
        SRGLetterboxController controller = Player.controller(opened.get());
        // until runs the main looper for at most 15 s before it fails.
        Player.until(controller::isPlaying);

        // the user goes home: the media plays on, with its notification
        opened.pause().stop();
        // Android 14 refuses a receiver registered without saying whether it is exported (the
        // check needs the manifest's target, which Robolectric's application info lacks)
        Player.app().getApplicationInfo().targetSdkVersion = 34;
        // The property is set only around starting the services and is cleared in finally, so only
        // their receiver registration is validated.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            // Robolectric does not start the requested services by itself; this creates and starts
            // each one.
            Player.startServices();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        assertTrue(controller.isPlaying());
        // notification() also asserts that exactly one notification is posted.
        Notification notification = notification();
        assertEquals("Nachrichten vom Abend", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Abendnachrichten", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // its tap goes back to the player; Android 12 refuses pending intents not saying whether they are mutable
        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        for (Notification.Action action : notification.actions) {
            assertTrue(shadowOf(action.actionIntent).isImmutable());
        }

        // send fires the broadcast, and idle lets it be delivered.
        action(notification, "ch.srg.srgmediaplayer.pause").send();
        Player.idle();
        assertFalse(controller.isPlaying());
        // The notification is read again; once paused it offers play.
        assertTrue(actions(notification()).contains("ch.srg.srgmediaplayer.play"));

        // PLAY_PAUSE toggles the paused player to playing, while the PAUSE and PLAY keys each set
        // one fixed state.
        Host.deliver(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        Player.idle();
        assertTrue(controller.isPlaying());
        assertTrue(actions(notification()).contains("ch.srg.srgmediaplayer.pause"));
        Host.deliver(mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE));
        Player.idle();
        assertFalse(controller.isPlaying());
        Host.deliver(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY));
        Player.idle();
        assertTrue(controller.isPlaying());

        // swiping the notification away stops the media
        action(notification(), "ch.srg.srgmediaplayer.dismiss").send();
        Player.idle();
        assertTrue(notifications().isEmpty());
        // A null media player controller means playback was released, not just paused.
        assertNull(controller.getMediaPlayerController());
    }

    @Test
    public void pictureInPictureWhereTheDeviceAllowsIt() throws Exception {
        // The feature is set before opening the player, because without it the pip button stays
        // hidden.
        shadowOf(Player.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        ActivityController<MediaPlayerActivity> opened = Player.open("srf://media?urn=urn:srf:video:1001&type=video");
        MediaPlayerActivity player = opened.get();
        SRGLetterboxController controller = Player.controller(player);
        Player.until(controller::isPlaying);

        View pip = player.findViewById(R.id.media_player_pip);
        assertTrue(pip.isShown());
        pip.performClick();
        assertTrue(player.isInPictureInPictureMode());
        // Android tells the activity, which shows the video alone
        player.onPictureInPictureModeChanged(true, player.getResources().getConfiguration());
        Player.idle();
        assertFalse(pip.isShown());
        assertFalse(player.findViewById(ch.srg.srgmediaplayer.fragment.R.id.letterbox_controls_overlay).isShown());

        // the window's play/pause action
        List<RemoteAction> actions = PipPlayPauseReceiver.buildRemoteActions(player);
        assertEquals("Pause", actions.get(0).getTitle().toString());
        PendingIntent pause = actions.get(0).getActionIntent();
        assertTrue(shadowOf(pause).isImmutable());
        // The same saved intent is delivered twice: the first pauses, and after the title changes
        // to Abspielen the second resumes.
        Host.deliver(shadowOf(pause).getSavedIntent());
        Player.idle();
        assertFalse(controller.isPlaying());
        assertEquals("Abspielen", PipPlayPauseReceiver.buildRemoteActions(player).get(0).getTitle().toString());
        Host.deliver(shadowOf(pause).getSavedIntent());
        Player.idle();
        assertTrue(controller.isPlaying());

        player.onPictureInPictureModeChanged(false, player.getResources().getConfiguration());
        Player.idle();
        assertTrue(pip.isShown());
    }

    private static Intent mediaButton(int keyCode) {
        // setPackage limits the intent to this app, and the key event is a single ACTION_DOWN.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(Player.app().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) Player.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static Notification notification() {
        List<Notification> notifications = notifications();
        // Fails unless exactly one notification is posted.
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /** The broadcast actions of the notification's buttons. */
    private static List<String> actions(Notification notification) {
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        return actions;
    }

    private static PendingIntent action(Notification notification, String action) {
        for (Notification.Action button : notification.actions) {
            // Buttons are matched by the action of the broadcast their pending intent would send.
            if (action.equals(shadowOf(button.actionIntent).getSavedIntent().getAction())) {
                return button.actionIntent;
            }
        }
        // The message lists the actions that are present, so a failure shows what the notification
        // offered.
        throw new AssertionError(action + " not in " + actions(notification));
    }
}
