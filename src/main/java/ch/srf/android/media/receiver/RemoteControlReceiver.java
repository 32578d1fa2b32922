/*
 * Routes hardware media button events and media session transport controls to the player
 * identified by a static UUID. onReceive filters events through an enabled flag and null checks,
 * acts only on key-down, and maps play, pause, toggle, headset hook and stop codes to a
 * MediaPlayerFacadeRestricted for that UUID. attachToExistingMediaSession installs an
 * AdapterCallback on a given media session, retrying on failure, so its button presses and
 * transport commands reach the same logic; detachFromExistingMediaSession removes it. All state is
 * static, so setCurrentUUID and setEnabled affect every instance and callback.
 */
package ch.srf.android.media.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.media.facade.MediaPlayerFacade;
import ch.srf.android.media.facade.MediaPlayerFacadeRestricted;

import java.util.UUID;

public class RemoteControlReceiver extends BroadcastReceiver {
    /**
     * Target player; events are dropped while it is null.
     */
    private static UUID currentUUID;
    private static boolean enabled = true;
    /**
     * At most one takeover exists at a time: attach reuses it and detach clears it.
     */
    private static EnemyControlTakeover enemyControlTakeover;

    public static void setEnabled(boolean enabled) {
        RemoteControlReceiver.enabled = enabled;
    }

    public static void setCurrentUUID(UUID currentUUID) {
        RemoteControlReceiver.currentUUID = currentUUID;
    }


    /**
     * Calling again with another session rebinds the same takeover to it and restarts its retry
     * count.
     */
    public static void attachToExistingMediaSession(Context context, MediaSessionCompat mediaSessionCompat) {
        if (enemyControlTakeover == null) {
            enemyControlTakeover = new EnemyControlTakeover();
        }
        enemyControlTakeover.takeOver(context, mediaSessionCompat);
    }

    public static void detachFromExistingMediaSession() {
        if (enemyControlTakeover != null) {
            enemyControlTakeover.leave();
            enemyControlTakeover = null;
        }
    }

    /**
     * Handles media button key events for the player of the current UUID.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LogHelper.isEnabled(LogHelper.DEBUG)) {
            LogHelper.log(this, LogHelper.DEBUG, "remote control event received - intent: {0}", intent);
        }
        if (!enabled) {
            if (LogHelper.isEnabled(LogHelper.DEBUG)) {
                LogHelper.log(this, LogHelper.DEBUG, "remote control is disabled");
            }
            return;
        }

        if (currentUUID == null) {
            return;
        }

        if (intent == null) {
            return;
        }

        if (intent.getExtras() == null) {
            return;
        }

        KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

        // Only ACTION_DOWN counts, so a single press with its down and up events acts once.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        // A new facade per event, bound to whichever UUID is current at that moment.
        MediaPlayerFacade<UUID> player = new MediaPlayerFacadeRestricted(context, currentUUID);

        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:  // 126
                player.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: // 127
                player.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // 85
            // Play/pause and headset hook share the toggle logic.
            case KeyEvent.KEYCODE_HEADSETHOOK:      // 79
                // pause in player states 1 and 5, play otherwise
                if (1 != player.getState() && 5 != player.getState()) {
                    player.play();
                } else {
                    player.pause();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP: // 86
                player.stop();
                break;
            default:
                break;
        }
    }

    static class EnemyControlTakeover {
        MediaSessionCompat mediaSessionCompat;

        /**
         * Retries are posted to the main looper.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        int attachTryCount = 0;

        public void takeOver(Context context, MediaSessionCompat mediaSessionCompat) {
            attachTryCount = 0;
            this.mediaSessionCompat = mediaSessionCompat;
            takeOverImpl(context);
        }

        /**
         * The first attempt runs with count 1. While the count is at most 3, a failure schedules
         * another try 3000 ms later, giving at most four attempts over about nine seconds.
         */
        private void takeOverImpl(Context context) {
            attachTryCount++;
            try {
                mediaSessionCompat.setCallback(new AdapterCallback(context));
            } catch (Exception e) {
                LogHelper.log(RemoteControlReceiver.class, LogHelper.INFO, "no current media session available");
                if (attachTryCount <= 3) {
                    // retry later
                    handler.postDelayed(() -> {
                        takeOverImpl(context);
                    }, 3000);
                }
            }
        }

        public void leave() {
            // Cancels pending retries before clearing the callback, so a delayed attempt cannot
            // reinstall it after leaving.
            handler.removeCallbacksAndMessages(null);
            Functions.uncheckedException(() -> {
                mediaSessionCompat.setCallback(null);
            }, "no current media session available");
        }
    }

    /**
     * Bridges a media session to this receiver: button events go through onReceive's filtering,
     * while transport commands act directly on the player for the UUID current at call time.
     */
    static class AdapterCallback extends MediaSessionCompat.Callback {
        Context context;
        RemoteControlReceiver receiver;

        AdapterCallback(Context context) {
            this.context = context;
            this.receiver = new RemoteControlReceiver();
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            receiver.onReceive(context, mediaButtonEvent);
            // true tells the session the event was consumed, so it skips its default handling.
            return true;
        }

        @Override
        public void onPlay() {
            new MediaPlayerFacadeRestricted(this.context, currentUUID).play();
        }

        @Override
        public void onPause() {
            new MediaPlayerFacadeRestricted(this.context, currentUUID).pause();
        }

        @Override
        public void onStop() {
            new MediaPlayerFacadeRestricted(this.context, currentUUID).stop();
        }

    }
}
