package ch.srg.srgmediaplayer.fragment;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A repository of Letterbox controllers.
 */
public class SRGLetterboxControllerRepository {

    public static final String TAG = "LetterboxCtrlRepo";

    /**
     * Manage a reference to the current main controller
     */
    @Nullable
    private SRGLetterboxController mainController;

    private SparseArray<SRGLetterboxController> controllers = new SparseArray<>();

    private HashMap<MediaSessionCompat, SRGLetterboxController> controllersByMediaSession = new HashMap<>();

    private Set<Listener> listeners = new HashSet<>();

    private int controllerId;

    private static boolean debugMode = false;

    /**
     * Listen to the creation of a controller.
     */
    public interface Listener {
        /**
         * On controller created
         * @param controller
         */
         default void onLetterboxControllerCreated(@NonNull SRGLetterboxController controller) {
        }

        /**
         * The main controller changed.
         *
         * @param lastMainController previous main controller
         * @param controller         new main controller
         */
         void onLetterboxMainControllerChange(SRGLetterboxController lastMainController, SRGLetterboxController controller);
    }

    /**
     * Find a SRGLetterboxController index or add it to an index.
     * For internal use only.
     *
     * @param srgLetterboxController the object to find or add in the list
     * @return index of an existing or the added instance
     */
    int findOrAddController(SRGLetterboxController srgLetterboxController) {
        // SparseArray.indexOfValue compares with == rather than equals, so only this exact
        // instance counts as already present. It returns -1 when absent.
        int index = controllers.indexOfValue(srgLetterboxController);
        if (index == -1) {
            // New keys come from the counter shared with getOrCreateController(-1). After two
            // allocations, for example, the next key is 2.
            index = controllerId++;
            controllers.append(index, srgLetterboxController);
        }
        return index;
    }

    /**
     * Remove a SRGLetterboxController from the repository using its repository key.
     *
     * @param controller controller to remove.
     */
    void removeController(SRGLetterboxController controller) {
        // The lookup relies on the key the controller holds. Removing a key that is not present
        // changes nothing.
        controllers.remove(controller.getRepositoryKey());
    }

    /**
     * Added controller for a given MediaSession or an existing one.
     *
     * @param mediaSession MediaSession to find or to be added.
     * @return new or existing controller.
     */
    @NonNull
    public SRGLetterboxController getOrCreateController(MediaSessionCompat mediaSession) {
        // There is one controller per session. Repeat calls return the stored controller and
        // notify no listener again.
        SRGLetterboxController controller = controllersByMediaSession.get(mediaSession);
        if (controller == null) {
            controller = new SRGLetterboxController(mediaSession);
            // The debug flag is copied at creation, so a later setDebugMode call does not reach
            // existing controllers.
            controller.setDebugMode(debugMode);
            controllersByMediaSession.put(mediaSession, controller);
            // Listeners are notified only after the controller is stored.
            notifyControllerCreated(controller);
        }
        return controller;
    }

    /**
     * Existing controller for a given ID, or a new one if none exists.
     * An ID of -1 allocates a new ID.
     *
     * @return new or existing controller.
     */
    @NonNull
    public SRGLetterboxController getOrCreateController(int id) {
        // -1 consumes a counter value. An explicit id leaves the counter unchanged.
        if (id == -1) {
            id = controllerId++;
        }
        SRGLetterboxController controller = controllers.get(id);
        if (controller == null) {
            controller = new SRGLetterboxController();
            controller.setDebugMode(debugMode);
            controllers.put(id, controller);
            notifyControllerCreated(controller);
        }
        return controller;
    }

    /**
     * Set the main controller.
     *
     * @param mainController the new main controller
     */
    void setMainController(SRGLetterboxController mainController) {
        // Listeners run before the field changes, so during the callback the field still holds the
        // previous controller. Listeners are called even when the new controller equals the old
        // one.
        for (Listener listener : listeners) {
            listener.onLetterboxMainControllerChange(this.mainController, mainController);
        }
        this.mainController = mainController;
    }

    /**
     * Return the main controller.
     * If none exists, a controller will be added.
     *
     * @return the main controller.
     */
    @NonNull
    public SRGLetterboxController getMainController() {
        SRGLetterboxController controller = mainController;
        if (controller == null) {
            // The main controller is created lazily with a freshly allocated key. The field is
            // assigned after setAsMainController returns.
            controller = getOrCreateController(-1);
            controller.setAsMainController();
            mainController = controller;
        }
        return controller;
    }

    /**
     * Debug mode.
     *
     * @param debugMode debug mode.
     */
    public static void setDebugMode(boolean debugMode) {
        // This is static, so it applies to every repository, but only to controllers created
        // afterwards.
        SRGLetterboxControllerRepository.debugMode = debugMode;
    }

    /**
     * Release all controllers and remove references.
     */
    public void releaseAll() {
        // Controllers are released before the array is cleared. Listeners receive no callback when
        // the main controller becomes null.
        for (int i = 0; i < controllers.size(); i++) {
            SRGLetterboxController controller = controllers.valueAt(i);
            controller.release();
        }
        for (SRGLetterboxController controller : controllersByMediaSession.values()) {
            if (controllers.indexOfValue(controller) < 0) {
                controller.release();
            }
        }
        controllersByMediaSession.clear();
        controllers.clear();
        mainController = null;
    }

    /**
     * Add a controller listener
     *
     * @param listener The listener to add
     */
    public void addListener(@NonNull Listener listener) {
        // The set ignores a duplicate listener, but the state below is still replayed to it.
        listeners.add(listener);
        // Provide initial state
        if (mainController != null) {
            // This replays the current main controller with a null previous value.
            listener.onLetterboxMainControllerChange(null, mainController);
        }

        // Only id-keyed controllers are replayed. Controllers created for a media session are not.
        for (int i = 0; i < controllers.size(); i++) {
            SRGLetterboxController controller = controllers.valueAt(i);
            if (controller != null) {
                listener.onLetterboxControllerCreated(controller);
            }
        }
    }

    /**
     * Remove a controller listener
     *
     * @param listener The listener to remove
     */
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Controller created
     *
     * @param controller
     */
    private void notifyControllerCreated(@NonNull SRGLetterboxController controller) {
        // Adding or removing listeners from inside this callback would throw
        // ConcurrentModificationException.
        for (Listener listener : listeners) {
            listener.onLetterboxControllerCreated(controller);
        }
    }

}
