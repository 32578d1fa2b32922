/*
 * Decides when the playback notification service runs, based on how many UI objects are registered
 * and on player events from the current main controller. UI objects go into a weakly held set, and
 * only the change from none to some, or from some to none, triggers hiding or showing the
 * notification. The manager listens to the controller repository so that it can move its player
 * listener whenever the main controller changes. It also passes the new controller to the service
 * once setNotificationService has stored the service. Boolean flags control each decision.
 */
package ch.srg.srgmediaplayer.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class LetterboxUserInteractionManager implements SRGLetterboxController.Listener, SRGLetterboxControllerRepository.Listener {
    
    @Nullable
    SRGLetterboxController controller;
    
    @Nullable
    private SRGLetterboxNotificationService notificationService;
    
    boolean stopMediaWhenLastUIRemoved = false;
    boolean showNotificationWhenLastUIRemoved = true;
    boolean showNotificationWhenPlaybackStarts = false;
    boolean showNotificationWhenPlaybackStartsWithoutUI = true;
    boolean hideNotificationWhenFirstUIAdded = true;
    boolean stopMediaWhenNotificationDismissed = true;
    boolean stopMediaWhenTaskRemoved = false;
    boolean hideNotificationWhenTaskRemoved = false;
    boolean dismissableNotification = true;
    boolean dismissableNotificationOnPause = true;
    boolean ongoingNotification = false;
    boolean useChronometer = true;
    boolean hideNotificationWhenPlaybackStops = true;
    /**
     * ~0 sets every bit of the mask, so by default every control bit counts as enabled.
     */
    int enabledNotificationControls = ~0;
    
    private Context applicationContext;
    
    // Weakly referenced set of the active user interactions
    private Set<Object> userInteractions = Collections.newSetFromMap(new WeakHashMap<>());
    
    public LetterboxUserInteractionManager(Context applicationContext) {
        this.applicationContext = applicationContext;

        SRGLetterboxControllerRepository srgLetterboxControllerRepository = SRGLetterboxDependencies.getInstance().getLetterboxComponent().getSRGLetterboxControllerRepository();
        // The listener is registered before the current main controller is read, so later main
        // controller changes reach setController too.
        srgLetterboxControllerRepository.addListener(this);
        setController(srgLetterboxControllerRepository.getMainController());
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @UiThread
    public void addUserInteraction(Object ui) {
        // The emptiness check comes before add, so the hook runs only when the set goes from zero
        // entries to one. Adding an object that is already present does not run it.
        if (userInteractions.isEmpty()) {
            onFirstUserInteractionAdded();
        }
        userInteractions.add(ui);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @UiThread
    public void removeUserInteraction(Object ui) {
        userInteractions.remove(ui);
        // If the set was already empty, removing any object still runs
        // onLastUserInteractionRemoved.
        if (userInteractions.isEmpty()) {
            onLastUserInteractionRemoved();
        }
    }

    private void onFirstUserInteractionAdded() {
        if (hideNotificationWhenFirstUIAdded) {
            stopNotificationService();
        }
    }

    private void onLastUserInteractionRemoved() {
        // Showing the notification takes precedence. With the default flags the stop-media branch
        // is not reached unless showing is turned off.
        if (showNotificationWhenLastUIRemoved) {
            startNotificationIfNecessary();
        } else if (stopMediaWhenLastUIRemoved) {
            if (controller != null) {
                controller.stopMedia();
            }
        }
    }

    public void startNotificationService() {
        // Started as a foreground service through ContextCompat#startForegroundService
        try {
            // On Android 8 and later, a service started this way must promptly call
            // startForeground.
            ContextCompat.startForegroundService(
                    applicationContext,
                    new Intent(applicationContext, SRGLetterboxNotificationService.class)
            );
        } catch (SecurityException e) {
            // On a SecurityException the error is logged and no notification is started.
            Log.e("UserInteractionManager", "Starting notification service");
        }
    }

    public void stopNotificationService() {
        if (notificationService != null) {
            notificationService.stopNotification(false);
        }
    }
    
    @Override
    public void onLetterboxMainControllerChange(SRGLetterboxController previousController, SRGLetterboxController selectedController) {
        Log.d("UserInteractionManager", "onLetterboxMainControllerChange " + previousController + " " + selectedController + " " + this);
        setController(selectedController);
    }

    private void setController(@Nullable SRGLetterboxController controller) {
        // The previous controller is unregistered first, so its events no longer reach
        // onMediaPlayerEvent after the switch.
        if (this.controller != null) {
            this.controller.unregisterListener(this);
        }
        this.controller = controller;
        
        if (controller != null) {
            controller.registerListener(this);
        }

        // A running service is switched to the same controller, which may be null.
        if (this.notificationService != null) {
            this.notificationService.setController(controller);
        }
    }

    @Override
    public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController player, SRGMediaPlayerController.Event event, String previousDataSourceId, @Nullable MediaComposition mediaComposition) {
        switch (event.type) {
            case STATE_CHANGE: {
                // Only READY, PREPARING and BUFFERING go on to the notification check; any other
                // state leaves the switch without doing anything.
                if (event.state != SRGMediaPlayerController.State.READY
                        && event.state != SRGMediaPlayerController.State.PREPARING
                        && event.state != SRGMediaPlayerController.State.BUFFERING) {
                    break;
                }
                startNotificationIfNecessary();
                break;
            }
            case MEDIA_READY_TO_PLAY: {
                startNotificationIfNecessary();
                break;
            }
            case PLAYING_STATE_CHANGE: {
                if (event.mediaPlaying) {
                    startNotificationIfNecessary();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void startNotificationIfNecessary() {
        // Because && binds tighter than ||, the last group means:
        // showNotificationWhenPlaybackStarts, or (showNotificationWhenPlaybackStartsWithoutUI and
        // no UI registered). With the defaults (false, true), playback starts a service only when
        // the set is empty. The null check on notificationService means no second start once the
        // service has been stored.
        if (controller != null && controller.getPlayWhenReady() && notificationService == null && (showNotificationWhenPlaybackStarts || showNotificationWhenPlaybackStartsWithoutUI && userInteractions.isEmpty())) {
            startNotificationService();
        }
    }

    /**
     * notificationService stays null until this is called, and startNotificationIfNecessary relies
     * on that null.
     */
    void setNotificationService(@Nullable SRGLetterboxNotificationService service) {
        this.notificationService = service;
    }

    // MARK: Preferences

    /**
     * Opt to show a notification when the last user interaction is removed.
     */
    public LetterboxUserInteractionManager setShowNotificationWhenLastUIRemoved(boolean showNotificationWhenLastUIRemoved) {
        this.showNotificationWhenLastUIRemoved = showNotificationWhenLastUIRemoved;
        // Returns this so preference setters can be chained.
        return this;
    }

    /**
     * Opt to hide a visible notification when the first user interaction is added.
     */
    public LetterboxUserInteractionManager setHideNotificationWhenFirstUIAdded(boolean hideNotificationWhenFirstUIAdded) {
        this.hideNotificationWhenFirstUIAdded = hideNotificationWhenFirstUIAdded;
        return this;
    }

    // MARK: Notification configuration

    /**
     * Whether the notification can be dismissed while playback is paused.
     *
     * Default is {@code true}.
     */
    public boolean isDismissableNotificationOnPause() {
        return dismissableNotificationOnPause;
    }

    /**
     * Whether the notification is hidden when playback stops.
     *
     * Default is {@code true}.
     */
    public boolean isHideNotificationWhenPlaybackStops() {
        return hideNotificationWhenPlaybackStops;
    }
}
