/*
 * Runs a service that shows the media notification for the Letterbox controller the
 * LetterboxUserInteractionManager hands it, and turns taps on the notification's buttons into
 * playback commands. A start command posts the notification and promotes the service to the
 * foreground. Controller events and controller changes rebuild it through createNotification,
 * which reuses one NotificationCompat.Builder while the button list stays the same. Button taps
 * come back as package-local broadcasts to an inner receiver, which is registered only while
 * notificationStarted is true. stopNotification undoes all of this and stops the service.
 */
package ch.srg.srgmediaplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.dataProvider.integrationlayer.retromodel.Show;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.srgmediaplayer.fragment.LetterboxActions;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Acts as an SRGLetterboxController.Listener so that player events can drive notification updates.
 * It registers itself on whichever controller setController was last given.
 */
public class SRGLetterboxNotificationService extends Service implements SRGLetterboxController.Listener {

    /**
     * Channel used by every notification built here. On API 26 and above, onCreate creates this
     * channel before anything is posted on it.
     */
    private static final String PLAYBACK_NOTIFICATION_CHANNEL_ID = "ch.srg.mediaplayer.PLAYBACK_NOTIFICATION_CHANNEL_ID";

    private static final String PLAY_ACTION = "ch.srg.srgmediaplayer.play";
    private static final String PAUSE_ACTION = "ch.srg.srgmediaplayer.pause";
    private static final String STOP_ACTION = "ch.srg.srgmediaplayer.stop";
    private static final String REWIND_ACTION = "ch.srg.srgmediaplayer.rewind";
    private static final String FFWD_ACTION = "ch.srg.srgmediaplayer.ffwd";
    private static final String PREV_ACTION = "ch.srg.srgmediaplayer.prev";
    private static final String NEXT_ACTION = "ch.srg.srgmediaplayer.next";
    private static final String LIVE_ACTION = "ch.srg.srgmediaplayer.live";
    private static final String DISMISS_ACTION = "ch.srg.srgmediaplayer.dismiss";

    /**
     * A partial wake lock and a Wi-Fi lock, created in onCreate when the system service exists.
     * Both are released in stopBackground and onDestroy, but only if they are held.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private NotificationManagerCompat notificationManager;

    /**
     * The cached builder. createNotification replaces it when the button list changes or when no
     * chapter is available, and otherwise reuses it.
     */
    private NotificationCompat.Builder builder;
    /**
     * The button list the cached builder was built with. It is null while the idle builder is in
     * use, so the next playback build always starts a fresh builder.
     */
    private List<NotificationCompat.Action> builderActions;
    /**
     * Pairs the URL of the last loaded large icon with its bitmap. It starts as (null, null), so a
     * chapter whose imageUrl is null matches it and gets a null large icon without a load.
     */
    @NonNull
    private Pair<String, Bitmap> builderImage = new Pair<>(null, null);

    /**
     * True from the first post until stopNotification runs. It also records that the broadcast
     * receiver is registered, which lets stopNotification unregister exactly once.
     */
    private boolean notificationStarted;
    /**
     * Used both as the foreground notification id and for notify and cancel, so the foreground
     * notification and later updates replace one another.
     */
    private int notificationId = 99;

    private NotificationBroadcastReceiver notificationBroadcastReceiver;
    private IntentFilter intentFilter;

    private Handler mainHandler;
    /**
     * Built once in onCreate and keyed by action string. The same Action instances are put into
     * every builder, and the keys also fill the receiver's IntentFilter.
     */
    private Map<String, NotificationCompat.Action> playbackActions;

    /**
     * Has no members, so a client that binds gets only the connection.
     */
    public class LocalBinder extends Binder {
    }

    @Nullable
    private LetterboxActions letterboxActions;

    @Nullable
    private SRGLetterboxController controller;

    /**
     * Positions within the current action list to show in the compact media view. createActionList
     * writes it and createNotification reads it, so the list must be built before the style is
     * configured.
     */
    @NonNull
    private int[] compactActionIndices = new int[0];

    /**
     * Although the field is marked for injection, onCreate assigns it directly from the dependency
     * container before anything else uses it.
     */
    @Inject
    LetterboxUserInteractionManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationService", "onCreate " + this);

        // Registering with the manager lets it pass controllers and settings in. onDestroy clears
        // the registration.
        manager = SRGLetterboxDependencies.getInstance().getLetterboxComponent().getLetterboxUserInteractionManager();
        manager.setNotificationService(this);

        // Register notification channel for Oreo devices. Must be created before a notification with such channel id is posted.
        if (Util.SDK_INT >= 26) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            NotificationChannel channel =
                    new NotificationChannel(PLAYBACK_NOTIFICATION_CHANNEL_ID,
                            getString(ch.srg.srgmediaplayer.fragment.R.string.CHANNEL_NOTIFICATION_NAME),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.enableLights(false);

            notificationManager.createNotificationChannel(channel);
        }

        // notificationStarted is still false here, so the invalidateNotification call inside
        // setController does nothing. That matters because the notificationManager field and
        // playbackActions are only assigned below.
        setController(manager.controller);

        migrateChannelId();

        Context context = getApplicationContext();
        notificationManager = NotificationManagerCompat.from(this);
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        intentFilter = new IntentFilter();
        // Every playback action key becomes an action of the filter, so each button's broadcast
        // reaches NotificationBroadcastReceiver.
        playbackActions = createPlaybackActions(this);
        for (String action : playbackActions.keySet()) {
            intentFilter.addAction(action);
        }

        // Created on the thread that runs onCreate, which for a service is the main thread. Glide
        // callbacks post notification updates through it.
        mainHandler = new Handler();

        PowerManager powerManager = ContextCompat.getSystemService(context, PowerManager.class);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ch.srg.mediaplayer:WAKE_LOCK");
        }
        WifiManager wifiManager = ContextCompat.getSystemService(context, WifiManager.class);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock("ch.srg.mediaplayer:WIFI_LOCK");
        }
    }

    /**
     * Posts the notification under notificationId and makes the service a foreground service. From
     * API 29 it also declares the media playback type.
     */
    private void startForeground(Notification notification) {
        // Only change foreground type on Android 10+
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(notificationId, notification);
        }
    }

    /**
     * Every start command rebuilds and posts the notification in the foreground. The receiver
     * registration and the started hook run only on the first start after a stop.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.d("NotificationService", "onStartCommand flags=" + flags + " startId=" + startId + " intent = " + intent + " " + this);
        builder = createNotification(builder);
        Notification notification = builder.build();
        startForeground(notification);
        if (!notificationStarted) {
            notificationStarted = true;
            registerNotificationReceiver();
            onNotificationStarted(notification);
        }
        onNotificationPosted(notification);

        // Attaches this service to the current controller, if any, so that its events keep
        // updating the notification.
        if (controller != null) {
            controller.registerListener(this);
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // may deliver a null intent, which is why the parameter is nullable.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("NotificationService", "onDestroy " + this);

        // Passing false marks the stop as not caused by the user. Clearing the manager's reference
        // and the controller afterwards removes this listener from the controller.
        stopNotification(false);
        manager.setNotificationService(null);
        setController(null);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Unregisters from the old controller and drops its actions before taking on the new one.
     * Passing null leaves no actions, so the receiver ignores taps and createActionList returns an
     * empty list.
     */
    void setController(@Nullable SRGLetterboxController controller) {
        if (this.controller != null) {
            this.controller.unregisterListener(this);
            letterboxActions = null;
        }
        this.controller = controller;
        if (controller != null) {
            controller.registerListener(this);
            letterboxActions = createLetterboxActions(controller);
        }
        // Whenever controller is updated, synchronize the status of the notification.
        invalidateNotification();
    }

    /**
     * Override to provide custom LetterboxActions implementation.
     *
     * @param controller the controller on which the actions will be called on.
     * @return LetterboxActions implementation.
     */
    @NonNull
    protected LetterboxActions createLetterboxActions(@NonNull SRGLetterboxController controller) {
        return new LetterboxActions(controller);
    }

    /**
     * Rebuilds the notification and posts it through NotificationManagerCompat, without promoting
     * the service to the foreground. If no notification was showing, it also registers the
     * receiver, so an update can restart the notification after a stop. Callers that need the
     * foreground pass the result to startForeground.
     */
    private Notification startOrUpdateNotification() {
        builder = createNotification(builder);
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);

        if (!notificationStarted) {
            notificationStarted = true;
            registerNotificationReceiver();
            onNotificationStarted(notification);
        }
        onNotificationPosted(notification);
        return notification;
    }

    /** The receiver takes only the app's own broadcasts; Android 14 requires saying so. */
    private void registerNotificationReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Does nothing unless a notification is showing, which keeps unregisterReceiver from running
     * on a receiver that is not registered, since that would throw. Otherwise it cancels the
     * notification, unregisters the receiver, leaves the foreground, releases the locks and stops
     * the service.
     */
    void stopNotification(boolean cancelledByUser) {
        if (!notificationStarted) {
            return;
        }
        notificationStarted = false;

        notificationManager.cancel(notificationId);
        unregisterReceiver(notificationBroadcastReceiver);
        onNotificationCancelled(notificationId, cancelledByUser);

        stopBackground();
        stopSelf();
    }

    /**
     * Without a controller, a media composition or a chapter matching the controller's URN, the
     * idle builder is returned. Otherwise the buttons, media style, timing, texts and icon are
     * filled in, and the result is returned for the caller to build.
     */
    @NonNull
    protected NotificationCompat.Builder createNotification(@Nullable NotificationCompat.Builder builder) {
        MediaComposition mediaComposition = controller != null ? controller.getMediaComposition() : null;
        Chapter chapter = mediaComposition != null ? mediaComposition.findChapter(controller.getUrn()) : null;

        if (chapter == null) {
            builderActions = null;
            return idleNotificationBuilder();
        }

        // Reuse the builder while the action list is unchanged; everything else is set again below.
        List<NotificationCompat.Action> actions = createActionList();
        // NotificationCompat.Builder only adds actions and is never cleared here, so a different
        // button list needs a new builder. The lists hold the shared instances from
        // playbackActions, so they compare equal when the same buttons appear in the same order.
        if (builder == null || !actions.equals(builderActions)) {
            builder = new NotificationCompat.Builder(this, PLAYBACK_NOTIFICATION_CHANNEL_ID);
            builderActions = actions;
            for (int actionIndex = 0; actionIndex < actions.size(); actionIndex++) {
                builder.addAction(actions.get(actionIndex));
            }
        }

        final androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

        MediaSessionCompat mediaSession = controller.getMediaSession();
        if (mediaSession != null) {
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
        }

        // Uses the indices createActionList just computed. They refer to positions in the list
        // added to a new builder, and the same list is still on a reused builder because it
        // compared equal.
        mediaStyle.setShowActionsInCompactView(compactActionIndices);
        // An ongoing notification cannot be swiped away, so the cancel button is shown only when
        // the manager does not ask for an ongoing one.
        mediaStyle.setShowCancelButton(!manager.ongoingNotification);
        // The dismiss broadcast serves both the style's cancel button and the delete intent, so a
        // swipe and a tap on cancel both reach the DISMISS_ACTION case of the receiver.
        PendingIntent dismissIntent = playbackActions.get(DISMISS_ACTION).actionIntent;
        mediaStyle.setCancelButtonIntent(dismissIntent);
        builder.setStyle(mediaStyle).setDeleteIntent(dismissIntent).setOnlyAlertOnce(true);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setOngoing(manager.ongoingNotification)
                .setColorized(true)
                .setSmallIcon(com.google.android.exoplayer2.ui.R.drawable.exo_notification_small_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(Color.TRANSPARENT)
                .setDefaults(0);

        // Shows a running clock only when the manager enables it and the media is playing. Live
        // media, or a missing position, turns it off.
        if (manager.useChronometer && controller.isPlaying()) {
            Long position = controller.getMediaPosition();
            if (!controller.isLive() && position != null) {
                // Setting the start time to now minus the position makes the chronometer show the
                // playback position. For example, 90000 ms into the media it starts at 1:30 and
                // keeps counting.
                builder.setWhen(System.currentTimeMillis() - position)
                        .setShowWhen(true)
                        .setUsesChronometer(true);
            } else {
                builder.setShowWhen(false).setUsesChronometer(false);
            }
        } else {
            builder.setShowWhen(false).setUsesChronometer(false);
        }

        Show show = mediaComposition.getShow();

        builder.setContentTitle(chapter.title);
        builder.setContentText(show != null ? show.getTitle() : null);

        // Large icon must be fetched dynamically. Set it if we already have it in memory or schedule
        // a reload.
        if (!TextUtils.equals(builderImage.first, chapter.imageUrl)) {
            loadLargeIcon(chapter.imageUrl);
            // Clears any icon left from an earlier chapter until the new bitmap arrives. The load
            // callback then triggers another build, and that build takes the else branch.
            builder.setLargeIcon(null);
        } else {
            builder.setLargeIcon(builderImage.second);
        }


        builder.setContentIntent(SRGLetterboxDependencies.getInstance().getServiceDataProvider().getDefaultNotificationPendingIntent());
        return builder;
    }

    /**
     * Loads the decorated image URL as a bitmap through Glide. A null or empty URL loads nothing,
     * and a failed load leaves builderImage as it was.
     */
    private void loadLargeIcon(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        Glide.with(this)
                .asBitmap()
                .load(SRGLetterboxDependencies.getInstance().getServiceDataProvider().decorateUrlWithSize(imageUrl))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The cache is keyed by the undecorated URL, because createNotification
                        // compares it with chapter.imageUrl.
                        builderImage = new Pair<>(imageUrl, resource);

                        // Update notification after image load
                        mainHandler.post(() -> {
                            // The notification may have been stopped while the image loaded.
                            // Checking first keeps a late image from posting the notification
                            // again and registering the receiver.
                            if (notificationStarted) {
                                startOrUpdateNotification();
                            }
                        });
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Ignored
                    }
                });
    }

    /**
     * Builds the buttons in display order: previous, rewind, play/pause/stop, forward, then next
     * or live, then dismiss. Each is added only when its bit is set in enabledNotificationControls
     * and the actions allow it. Without a controller or actions, the list is empty.
     */
    private List<NotificationCompat.Action> createActionList() {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        if (letterboxActions != null && controller != null) {
            // Sized to the number of playback actions, which is at least as many as can be added
            // here, so the counter never runs past the end. Previous is the only button never
            // offered for the compact view.
            final int[] compactActionIndexCandidates = new int[playbackActions.size()];
            int actionCounter = 0;
            // Control flags: 1 skip next, 2 skip previous, 4 fast forward, 8 rewind, 0x10 play, 0x20 live
            if ((manager.enabledNotificationControls & 2) != 0 && letterboxActions.canSkipPrevious()) {
                actions.add(playbackActions.get(PREV_ACTION));
            }
            if ((manager.enabledNotificationControls & 8) != 0 && letterboxActions.canRewind() && controller.getPlayWhenReady()) {
                compactActionIndexCandidates[actionCounter] = actions.size();
                actionCounter++;
                actions.add(playbackActions.get(REWIND_ACTION));
            }
            if ((manager.enabledNotificationControls & 0x10) != 0) {
                // Pause, or stop when pausing is not allowed, is shown only while the player is
                // READY and set to play. In any other state, play is shown if it can be used.
                if (controller.getPlayWhenReady() && controller.getPlayerState() == SRGMediaPlayerController.State.READY) {
                    compactActionIndexCandidates[actionCounter] = actions.size();
                    actionCounter++;
                    if (letterboxActions.canPause()) {
                        actions.add(playbackActions.get(PAUSE_ACTION));
                    } else {
                        actions.add(playbackActions.get(STOP_ACTION));
                    }
                } else if (letterboxActions.canPlay()) {
                    compactActionIndexCandidates[actionCounter] = actions.size();
                    actionCounter++;
                    actions.add(playbackActions.get(PLAY_ACTION));
                }
            }
            if ((manager.enabledNotificationControls & 4) != 0 && letterboxActions.canForward() && controller.getPlayWhenReady()) {
                compactActionIndexCandidates[actionCounter] = actions.size();
                actionCounter++;
                actions.add(playbackActions.get(FFWD_ACTION));
            }
            if ((manager.enabledNotificationControls & 1) != 0 && letterboxActions.canSkipNext()) {
                compactActionIndexCandidates[actionCounter] = actions.size();
                actionCounter++;
                actions.add(playbackActions.get(NEXT_ACTION));
            } else if ((manager.enabledNotificationControls & 0x20) != 0 && letterboxActions.canGoBackToLive()) {
                compactActionIndexCandidates[actionCounter] = actions.size();
                actionCounter++;
                actions.add(playbackActions.get(LIVE_ACTION));
            }
            if (manager.dismissableNotification) {
                compactActionIndexCandidates[actionCounter] = actions.size();
                actionCounter++;
                actions.add(playbackActions.get(DISMISS_ACTION));
            }
            // The compact view takes at most three buttons, keeping the first three candidates.
            // For example, with previous, rewind, pause, forward and next all shown, the list is
            // [PREV, REWIND, PAUSE, FFWD, NEXT], the candidates are [1, 2, 3, 4] and the result is
            // [1, 2, 3].
            compactActionIndices = Arrays.copyOf(compactActionIndexCandidates, Math.min(actionCounter, 3));
        }
        return actions;
    }

    /**
     * Events that arrive before the notification is showing are ignored, so player events alone
     * never create it. Errors stop the notification, and the other listed events rebuild it.
     * Stopped and completed media may also remove it, depending on the manager's settings.
     */
    @Override
    public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String urn, @Nullable MediaComposition mediaComposition) {
        if (!notificationStarted) {
            return;
        }

        switch (event.type) {
            case TRANSIENT_ERROR:
            case FATAL_ERROR:
                Log.d("NotificationService", "Stop Notification due to player error", event.exception);
                stopNotification(false);
                break;
            case PLAYING_STATE_CHANGE:
                Notification notification = startOrUpdateNotification();
                // When the notification may be dismissed on pause, a READY state change moves the
                // service into the foreground while playing and out of it otherwise.
                // stopForeground(false) keeps the notification on screen but lets it be swiped
                // away.
                if (manager.isDismissableNotificationOnPause() && event.state == SRGMediaPlayerController.State.READY) {
                    if (controller.isPlaying()) {
                        Log.d("NotificationService", "service - StartForeground notification aren't dismissible");
                        startForeground(notification);
                    } else {
                        Log.d("NotificationService", "service - StopForeground notification can be dismissible");
                        stopForeground(false);
                    }
                }
                break;
            case STATE_CHANGE:
            case LOADING_STATE_CHANGED:
            case DID_SEEK:
            case PLAYBACK_ACTUALLY_STARTED:
            case MEDIA_READY_TO_PLAY:
                startOrUpdateNotification();
                break;
            case MEDIA_STOPPED:
                startOrUpdateNotification();
                if (manager.isHideNotificationWhenPlaybackStops()) {
                    Log.d("NotificationService", "Hide notification when release the media controller");
                    stopNotification(false);
                }
                break;
            case MEDIA_COMPLETED:
                startOrUpdateNotification();
                // On completion the notification is removed only when no next media exists, so it
                // stays up while a following item can still play.
                if (manager.isHideNotificationWhenPlaybackStops() && controller.getNextMedia() == null) {
                    Log.d("NotificationService", "Remove notification when media end without next media");
                    stopNotification(false);
                }
                break;
        }
    }

    /**
     * Brings the notification in line with the current controller, but only if one is already
     * showing. With hideNotificationWhenPlaybackStops set, it stops when there is no controller,
     * or when the player is released, not loading and has no pending start.
     */
    private void invalidateNotification() {
        if (notificationStarted) {
            if (manager.hideNotificationWhenPlaybackStops
                    && (controller == null || (!controller.isLoading() && controller.getPlayerState() == SRGMediaPlayerController.State.RELEASED &&
                    !controller.isStartHandlerPending()))) {
                stopNotification(false);
            } else {
                // Holds the foreground only while the controller is set to play and not released.
                // In the other branch, the notification is posted again after leaving the
                // foreground so that it stays visible.
                if (manager.dismissableNotificationOnPause) {
                    // When playing, make the notification to appear as persistent
                    if (controller != null && controller.getPlayWhenReady() && !controller.isReleased()) {
                        startForeground(startOrUpdateNotification());
                    } else {
                        stopForeground(false);
                        startOrUpdateNotification();
                    }
                } else {
                    startOrUpdateNotification();
                }
            }
        }
    }

    /**
     * Empty hooks called when a notification starts, is posted or is cancelled. They are private,
     * so nothing else can run at these points.
     */
    private void onNotificationStarted(Notification notification) {
    }

    private void onNotificationPosted(Notification notification) {
    }

    private void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
    }

    /**
     * Each bind returns a new LocalBinder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Used while no chapter is known. It shows the idle title with an indeterminate progress bar
     * and no media style, plus the dismiss button when the manager allows dismissal.
     */
    protected NotificationCompat.Builder idleNotificationBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PLAYBACK_NOTIFICATION_CHANNEL_ID);
        // With the third argument true, the bar is indeterminate and the max and progress values
        // are not shown.
        builder.setProgress(100, 0, true);
        builder.setSmallIcon(com.google.android.exoplayer2.ui.R.drawable.exo_notification_small_icon);
        builder.setColor(Color.TRANSPARENT);
        builder.setContentText(getString(ch.srg.srgmediaplayer.fragment.R.string.NOTIFICATION_IDLE_STATE_TITLE));
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(0);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setChannelId(PLAYBACK_NOTIFICATION_CHANNEL_ID);
        builder.setContentIntent(SRGLetterboxDependencies.getInstance().getServiceDataProvider().getDefaultNotificationPendingIntent());
        if (manager.dismissableNotification) {
            builder.addAction(playbackActions.get(DISMISS_ACTION));
        }
        return builder;
    }

    /**
     * Removes the notification along with the foreground state, unlike the stopForeground(false)
     * calls elsewhere, then releases whichever locks are held.
     */
    private void stopBackground() {
        stopForeground(true);

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Deletes the channel with the fixed id "SRGLetterboxPlaybackService" if it exists, so that
     * the id does not remain as a separate channel next to the current one. It has no effect below
     * API 26, where channels do not exist.
     */
    private void migrateChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // Delete the channel used by the old Letterbox playback notification.
                NotificationChannel channel = notificationManager.getNotificationChannel("SRGLetterboxPlaybackService");
                if (channel != null) {
                    notificationManager.deleteNotificationChannel("SRGLetterboxPlaybackService");
                }
            }
        }
    }

    /**
     * When the app's task is removed, the manager's flags decide whether the notification goes,
     * counted as a user dismissal, and whether playback stops.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (manager.hideNotificationWhenTaskRemoved) {
            stopNotification(true);
        }
        if (manager.stopMediaWhenTaskRemoved && controller != null) {
            controller.stopMedia();
        }
    }

    /**
     * Limits the broadcast to this app's package. All actions share request code 0, but their
     * intents differ in action, so each one gets its own PendingIntent.
     */
    private static PendingIntent createBroadcastIntent(@NonNull String action, Context context) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // FLAG_IMMUTABLE keeps the receiver of the PendingIntent from changing the intent, and
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent that already exists.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates one Action per action string, each with an icon, a localized label and its
     * broadcast. Every key later becomes an action of the receiver's filter, so each button here
     * can be handled.
     */
    private static Map<String, NotificationCompat.Action> createPlaybackActions(Context context) {
        Map<String, NotificationCompat.Action> actions = new HashMap<>();
        actions.put(PLAY_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_play, context.getString(com.google.android.exoplayer2.ui.R.string.exo_controls_play_description),
                createBroadcastIntent(PLAY_ACTION, context)));

        actions.put(PAUSE_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_pause, context.getString(com.google.android.exoplayer2.ui.R.string.exo_controls_pause_description),
                createBroadcastIntent(PAUSE_ACTION, context)));

        actions.put(STOP_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_stop, context.getString(com.google.android.exoplayer2.ui.R.string.exo_controls_stop_description),
                createBroadcastIntent(STOP_ACTION, context)));

        actions.put(REWIND_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_rewind, context.getString(com.google.android.exoplayer2.ui.R.string.exo_controls_rewind_description),
                createBroadcastIntent(REWIND_ACTION, context)));

        actions.put(FFWD_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_fastfoward, context.getString(com.google.android.exoplayer2.ui.R.string.exo_controls_fastforward_description),
                createBroadcastIntent(FFWD_ACTION, context)));

        actions.put(PREV_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_previous, context.getString(com.google.android.exoplayer2.ui.R.string.exo_controls_previous_description),
                createBroadcastIntent(PREV_ACTION, context)));

        actions.put(NEXT_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_next, context.getString(com.google.android.exoplayer2.ui.R.string.exo_controls_next_description),
                createBroadcastIntent(NEXT_ACTION, context)));

        actions.put(LIVE_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_next, context.getString(com.google.android.exoplayer2.ui.R.string.exo_controls_next_description),
                createBroadcastIntent(LIVE_ACTION, context)));

        actions.put(DISMISS_ACTION, new NotificationCompat.Action(
                ch.srg.srgmediaplayer.fragment.R.drawable.ic_notification_icon_close, context.getString(android.R.string.cancel),
                createBroadcastIntent(DISMISS_ACTION, context)));

        return actions;
    }

    /**
     * Maps each broadcast action to a controller call or a LetterboxActions call. Taps do nothing
     * while no controller or actions are set.
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (controller == null || letterboxActions == null) {
                return;
            }
            String action = intent.getAction();
            // A switch on a null String throws a NullPointerException. Replacing null with an
            // empty string sends an intent without an action past every case instead.
            if (action == null) {
                action = "";
            }
            switch (action) {
                case PLAY_ACTION:
                    controller.play();
                    break;
                case PAUSE_ACTION:
                    controller.pause();
                    break;
                case REWIND_ACTION:
                    letterboxActions.goBackward();
                    break;
                case LIVE_ACTION:
                    controller.goBackToLive();
                    break;
                case NEXT_ACTION:
                    letterboxActions.skipNext();
                    break;
                case FFWD_ACTION:
                    letterboxActions.goForward();
                    break;
                case PREV_ACTION:
                    letterboxActions.skipPrevious();
                    break;
                case STOP_ACTION:
                    controller.stopMedia();
                    break;
                case DISMISS_ACTION:
                    // The notification is dropped first, counted as dismissed by the user, and
                    // playback stops only if the manager asks for that.
                    stopNotification(true);
                    if (manager.stopMediaWhenNotificationDismissed) {
                        controller.stopMedia();
                    }
                    break;
            }
        }
    }

}
