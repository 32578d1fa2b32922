package ch.srf.android.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ch.srf.android.media.activity.MediaPlayerActivity;
import ch.srf.android.media.fragment.MediaPlayerFragment;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srg.srgmediaplayer.fragment.SRGLetterbox;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import standin.server.StandInServer;

/**
 * Test-side host actions for the player (beside AppStart.Host): open an app link and keep the
 * player activity's controller (to stop it as leaving the app does), wait for the player, let time
 * pass, tap, and start the services the app asked for, as Android does and Robolectric doesn't.
 */
final class Player {

    private Player() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Leaves the players still open and opens the app link (a tap on it); returns the player the
     * router started, resumed.
     */
    static ActivityController<MediaPlayerActivity> open(String link) throws Exception {
        closeAll();
        Activity router = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app().getPackageName()));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(router).getNextStartedActivity();
        }
        assertEquals(MediaPlayerActivity.class.getName(), next.getComponent().getClassName());
        // Host.idle() would not end: a player posts its progress updates every few 100 ms
        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class, next).setup();
        OPENED.add(player);
        return player;
    }

    private static final List<ActivityController<MediaPlayerActivity>> OPENED = new ArrayList<>();

    /** Leaves the players still open, as the back button does (their updates would go on). */
    static void closeAll() {
        for (ActivityController<MediaPlayerActivity> player : OPENED) {
            if (!player.get().isDestroyed()) {
                player.get().finish();
                player.pause().stop().destroy();
            }
        }
        OPENED.clear();
    }

    static MediaPlayerFragment fragment(Activity player) {
        return (MediaPlayerFragment) ((MediaPlayerActivity) player).getSupportFragmentManager().findFragmentByTag("MediaPlayerFragment");
    }

    static SRGLetterboxController controller(Activity player) {
        return ((SRGLetterbox) fragment(player).getMediaPlayerFacade().getComponent()).getLetterboxController();
    }

    /** Runs the main looper, the clock going on as real time does, until done (15 s at most). */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs what the main looper has to do now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the device's clock (the player's position) run on by the time. */
    static void wait(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** A finger's tap on the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Creates and starts each service the app asked to start, as Android does; returns the last. */
    static ServiceController<? extends Service> startServices() throws Exception {
        ServiceController<? extends Service> last = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            last = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return last;
    }

    /** How many requests the stand-in server has received so far. */
    static int mark() {
        return StandInServer.get().received().size();
    }

    /** The requests to the host since the mark, as "METHOD path?query" with the body after a tab. */
    static List<String> requests(String host, int mark) {
        List<StandInServer.Request> received = StandInServer.get().received();
        List<String> requests = new ArrayList<>();
        for (StandInServer.Request request : received.subList(mark, received.size())) {
            if (request.host.equals(host)) {
                requests.add(request.method + " " + request.path + (request.query.isEmpty() ? "" : "?" + request.query)
                        + (request.body.length > 0 ? "\t" + request.bodyText() : ""));
            }
        }
        return requests;
    }
}
