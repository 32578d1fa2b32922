/*
 * A player fragment that connects a shared letterbox controller to its player view, control
 * overlay, information message and segment list, and arranges their layout and aspect ratio. The
 * constructor picks the repository's main controller, and setLetterboxController can swap it. A
 * controller is wired to the views only while the fragment is started: in onStart/onStop above API
 * level M, and in onResume/onPause at M and below. Controller callbacks fill the segment adapter
 * with segment lists parsed from the media composition and are forwarded to an optional Listener.
 * Settings such as control visibility, scale mode and keep-screen-on are cached in fields, so they
 * can be set before the views exist and are pushed to them once inflated; several are also saved
 * to and restored from the instance state bundle.
 */
package ch.srg.srgmediaplayer.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.mediaplayer.SRGMediaPlayerView;
import ch.srg.mediaplayer.segment.model.Segment;
import ch.srg.srgmediaplayer.fragment.adapters.PlayerSegmentAdapter;
import ch.srg.srgmediaplayer.fragment.adapters.SegmentListener;
import ch.srg.srgmediaplayer.fragment.controllers.FullScreenButtonState;
import ch.srg.srgmediaplayer.fragment.controllers.LetterboxControlsView;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;
import ch.srg.srgmediaplayer.fragment.views.LetterboxInformationTextView;
import ch.srg.srgmediaplayer.fragment.views.LetterboxPlayerView;
import ch.srg.srgmediaplayer.fragment.views.SegmentView;
import ch.srg.srgmediaplayer.fragment.views.SubtitleContextMenuHelper;

/**
 * SRG Media player
 */
@MainThread
public class SRGLetterbox extends Fragment implements SRGMediaPlayerView.AspectRatioListener, SRGLetterboxController.Listener,
        SegmentListener, LetterboxControlsView.ControlVisibilityChangeListener, LetterboxControlsView.Listener, SegmentView.Listener {
    /**
     * Live-instance counter. The constructor increments it and finalize decrements it, both under
     * the class lock, so it counts instances not yet garbage-collected.
     */
    @VisibleForTesting
    public static int debugObjectCount;
    private static final String TAG = "SRGLetterbox";
    private static final String ARG_CONTROLLER = "controller";

    /**
     * FILL makes the fragment match its parent's height and FILL_WIDTH always wraps content
     * height. ORIENTATION acts like FILL in landscape and like FILL_WIDTH otherwise; see
     * isHeightMatchParent.
     */
    public enum IntegrationMode {
        FILL, FILL_WIDTH, ORIENTATION
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both methods must use
     * the same set.
     */
    private static final String ARG_CONTROLS_TOGGLABLE = "controlsTogglable";
    private static final String ARG_CONTROLS_VISIBLE = "controlsVisible";
    private static final String ARG_LOADER_FORCED = "loaderForced";
    private static final String ARG_MUTE = "mute";
    private static final String KEEP_SCREEN_ON = "keepScreenOn";
    private static final String FULL_SCREEN_BUTTON_STATE = "fullScreenButtonState";
    private static final String SEGMENT_ENABLED = "segmentEnabled";
    /**
     * Initial value of defaultAspectRatio, which replaces any chapter ratio that is null, zero,
     * NaN or infinite.
     */
    private static final Rational DEFAULT_ASPECT_RATIO = new Rational(16, 9);

    /**
     * Every callback has an empty default body, so implementers override only what they need.
     * Control visibility changes come from the inherited ControlVisibilityChangeListener and are
     * relayed by onControlVisibilityChanged.
     */
    public interface Listener extends LetterboxControlsView.ControlVisibilityChangeListener {

        /**
         * Called when the media composition has been loaded and is available.
         *
         * @param letterbox   Current SRGLetterbox.
         * @param composition Related media composition.
         */
        default void onMediaCompositionLoaded(@NonNull SRGLetterbox letterbox, @NonNull MediaComposition composition) {
        }

        /**
         * Called when the user switched segment by clicking on one in list.
         *
         * @param controller Current SRGLetterbox.
         */
        default void onUserSegmentClick(@NonNull SRGLetterbox controller) {
        }

        /**
         * Called when the user press cancel button on continuous playback information.
         *
         * @param controller Current SRGLetterbox.
         */
        default void onUserCanceledContinuousPlayback(@NonNull SRGLetterbox controller) {
        }

        /**
         * Called when the user press play button on continuous playback information.
         *
         * @param controller Current SRGLetterbox.
         */
        default void onUserSelectedContinuousPlayback(@NonNull SRGLetterbox controller) {
        }

        /**
         * Called when user modify position in player, either by moving slider with drag and drop or by clicking on it.
         * Is only called when the user seek the content (on drag&drop), not for every slider value change.
         *
         * @param value the given timestamp, null when user seek end.
         */
        default void onUserSeek(@Nullable Long value) {
        }

        /**
         * Called when aspect ratio changed
         *
         * @param current      Current SRGLetterbox.
         * @param videoRatio   Current video content aspect ratio
         * @param container    Current video container aspect ratio
         * @param isAutoAspect True if the aspect ratio is automatically computed
         */
        default void onAspectRatioChanged(@NonNull SRGLetterbox current, float videoRatio, float container,
                                          boolean isAutoAspect) {
        }

        /**
         * Called when fullscreen button is touched.
         *
         * @param controller   Current SRGLetterbox.
         * @param isFullScreen fullscreen button state.
         */
        default void onFullScreenClick(@NonNull SRGLetterbox controller, boolean isFullScreen) {
        }

        /**
         * Called when media displayed change. Provide the valid urn and a segment id if playing a segment.
         *
         * @param controller  Current SRGLetterbox.
         * @param urn         Currently displayed media urn.
         * @param segmentUrn  Currently displayed segment identifier.
         */
        default void onMediaDisplayed(@NonNull SRGLetterbox controller, @Nullable String urn, @Nullable String segmentUrn) {
        }

        /**
         * Called when the stereoscopic mode button is touched.
         *
         * @param controller Current SRGLetterbox.
         */

        default void onStereoscopicModeClick(@NonNull SRGLetterbox controller) {
        }
    }

    private boolean controlsTogglable;
    private boolean controlsShowInTouchExploration;
    /**
     * True when controls are visible or togglable, or when touch exploration forces them on. It is
     * pushed to the controls view by applyPendingPlayerControllerManagerViewState.
     */
    private boolean controlsInteractive;
    /**
     * Restored from saved state and pushed to the controls view each time pending state is
     * applied.
     */
    private boolean forceLoadingIndicator;
    /**
     * Copied to every controller passed to setLetterboxController, so a swapped-in controller
     * inherits the mute state.
     */
    private boolean muted;
    private FullScreenButtonState fullScreenButtonState = FullScreenButtonState.BUTTON_ORIENTATION;
    private boolean isStereoscopicModeVisible = false;
    private boolean segmentsEnabled = true;
    /**
     * A visibility request not yet applied to the controls view; null means there is no request.
     * It is reset to null once applied, and written to saved state only while still pending.
     */
    @Nullable
    private Boolean pendingControlVisible = null;
    @Nullable
    private Listener listener;
    @Nullable
    private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationStateChangeListener;
    @Nullable
    private AccessibilityManager accessibilityManager;
    /**
     * Created in onCreate. The touch-exploration listener posts to it instead of applying view
     * state inside the accessibility callback.
     */
    private Handler mainHandler;
    private LetterboxPlayerView.KeepScreenOn keepScreenOn = LetterboxPlayerView.KeepScreenOn.WHEN_PLAYING;
    private IntegrationMode integrationMode = IntegrationMode.ORIENTATION;
    @Nullable
    private Unbinder unbinder;
    /**
     * Recomputed on each layout change of the root view. It is false only when the height matches
     * the parent and that height is at most six control heights.
     */
    private boolean sizeAllowsSegments = true;
    /**
     * Starts at ZERO, which isInvalidAspectRatio treats as unset, so updateAspectRatio skips its
     * max-ratio branch.
     */
    private Rational maxAspectRatio = Rational.ZERO;
    private Rational currentVideoAspectRatio = Rational.ZERO;
    /**
     * Last container ratio computed by updateAspectRatio, and ZERO when the height matches the
     * parent. applyIntegrationMode reapplies it in wrap-content mode.
     */
    private Rational currentContainerAspectRatio = Rational.ZERO;
    @NonNull
    private Rational defaultAspectRatio = DEFAULT_ASPECT_RATIO;
    private SubtitleContextMenuHelper menuHelper;

    /**
     * Can be null after useSecondaryController; play and prepare then fetch a controller from the
     * repository before using it.
     */
    @Nullable
    private SRGLetterboxController letterboxController;
    private PlayerSegmentAdapter segmentAdapter;

    /**
     * One-shot pending scale mode: applyVideoScaleMode pushes it to the player view, then clears
     * it.
     */
    @Nullable
    private SRGMediaPlayerView.ScaleMode videoScaleMode;

    /**
     * The bound views are filled by ButterKnife in onCreateView and set back to null by unbind in
     * onDestroy, so every use below checks for null.
     */
    @BindView(R.id.letterboxPlayerView)
    @Nullable
    LetterboxPlayerView letterboxPlayerView;
    @BindView(R.id.playerControlManagerView)
    @Nullable
    LetterboxControlsView letterboxControlsView;
    @BindView(R.id.informationMessage)
    @Nullable
    LetterboxInformationTextView informationMessage;
    @BindView(R.id.segments_container)
    @Nullable
    LinearLayout segmentContainer;
    @BindView(R.id.segmentView)
    @Nullable
    SegmentView segmentView;

    /**
     * True between onUserSeekStart and onUserSeekEnd.
     */
    private boolean isUserSeeking = false;
    /**
     * True between connectController and disconnectController. setLetterboxController wires a new
     * controller to the views only while this holds.
     */
    private boolean started;

    /**
     * started is still false here, so useMainController only stores the main controller and
     * applies the mute state; it connects nothing yet.
     */
    public SRGLetterbox() {
        synchronized (SRGLetterbox.class) {
            debugObjectCount++;
        }
        useMainController();
    }

    /**
     * Common entry point for all play operations done through a letterbox controller.
     *
     * @param mediaUrn          Urn you wish to play.
     * @param startPositionMs   start position in ms
     * @param playbackSettings  Settings to be used for this playback.
     */
    public void play(String mediaUrn, Long startPositionMs, @NonNull SRGLetterboxController.PlaybackSettings playbackSettings) {

        // With no controller (after useSecondaryController), one is fetched from the repository
        // and attached before playing.
        if (letterboxController == null) {
            SRGLetterboxController mainController = SRGLetterboxDependencies.getInstance()
                    .getSrgLetterboxControllerRepository()
                    .getOrCreateController(-1);
            setLetterboxController(mainController);
        }

        // Segments are cleared only when the urn changes, so replaying the same media keeps its
        // list. TextUtils.equals handles nulls: a null current urn and a non-null target differ,
        // so the list is cleared.
        if (!TextUtils.equals(letterboxController.getUrn(), mediaUrn)) {
            clearSegments();
        }

        letterboxController.play(mediaUrn, startPositionMs, playbackSettings);
    }

    /**
     * The isAdded guard skips the adapter while the fragment is detached; segmentAdapter is also
     * null before onCreate.
     */
    private void clearSegments() {
        // clear segments to avoid displaying old media segment list while new one is not loaded
        if (isAdded() && segmentAdapter != null) {
            segmentAdapter.filterSegmentList(null);
        }
    }

    /**
     * Pause playback. Do nothing if the letterbox controller is null
     */
    public void pause() {
        if (letterboxController != null) {
            letterboxController.pause();
        }
    }

    /**
     * Set integration mode.
     * See {@link IntegrationMode} for the list of supported modes.
     * if not called, {@link IntegrationMode#ORIENTATION}
     *
     * @param mode Integration mode
     */
    public void setIntegrationMode(@NonNull IntegrationMode mode) {
        // The aspect ratio is recomputed first, because updateAspectRatio depends on
        // isHeightMatchParent. The layout rules are then rewritten and pick up the new container
        // ratio.
        integrationMode = mode;
        applyMaxAspectRatio();
        applyIntegrationMode();
    }

    /**
     * Only a changed ratio triggers recomputation. With no composition loaded, the new default
     * applies at once; otherwise it is used only when the chapter ratio is invalid.
     */
    public void setDefaultAspectRatio(@NonNull Rational ratio) {
        if (!ratio.equals(defaultAspectRatio)) {
            defaultAspectRatio = ratio;
            applyMaxAspectRatio();
        }
    }

    /**
     * Returns early until the view is inflated and has layout params. In fill mode the player gets
     * height 0 and sits above segments pinned to the bottom. In wrap mode the player wraps its
     * content and the segments follow below it. Each branch removes, via addRule with 0, the rules
     * the other branch adds, so switching modes leaves no stale constraint.
     */
    private void applyIntegrationMode() {
        View root = getView();
        ViewGroup.LayoutParams rootLayoutParams = root != null ? root.getLayoutParams() : null;
        SRGMediaPlayerView playerView = letterboxPlayerView;
        LinearLayout segments = segmentContainer;
        if (rootLayoutParams == null || playerView == null || segments == null) {
            return;
        }
        RelativeLayout.LayoutParams playerLayoutParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        playerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        playerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        playerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        playerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Dynamically adapt layout

        RelativeLayout.LayoutParams segmentsLayoutParams = (RelativeLayout.LayoutParams) segments
                .getLayoutParams();
        if (isHeightMatchParent()) {
            rootLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height 0 with ALIGN_PARENT_TOP and ABOVE lets the RelativeLayout size the player
            // from the top down to the segment container.
            playerLayoutParams.height = 0;
            playerLayoutParams.addRule(RelativeLayout.ABOVE, segments.getId());
            segmentsLayoutParams.addRule(RelativeLayout.BELOW, 0);
            segmentsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // The same ZERO container ratio that updateAspectRatio picks whenever the height
            // matches the parent.
            playerView.setContainerAspectRatio(Rational.ZERO);
        } else {
            rootLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            playerLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            playerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Wrap mode sizes the player from the ratio last computed by updateAspectRatio.
            playerView.setContainerAspectRatio(currentContainerAspectRatio);
            segmentsLayoutParams.addRule(RelativeLayout.BELOW, playerView.getId());
            segmentsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        }
        // The params were mutated in place, so a layout pass is needed for them to take effect.
        root.requestLayout();
    }

    /**
     * Example in ORIENTATION mode: landscape returns true, portrait returns false. getResources
     * requires the fragment to be attached.
     */
    private boolean isHeightMatchParent() {
        if (integrationMode == IntegrationMode.FILL) {
            return true;
        }

        if (integrationMode == IntegrationMode.FILL_WIDTH) {
            return false;
        }

        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SRGLetterboxDependencies.getInstance().setupLetterbox(this);

        if (savedInstanceState != null) {
            // The restored controller goes straight into the field, bypassing
            // setLetterboxController; it is connected later by connectController.
            letterboxController = savedInstanceState.getParcelable(ARG_CONTROLLER);
            controlsTogglable = savedInstanceState.getBoolean(ARG_CONTROLS_TOGGLABLE);
            forceLoadingIndicator = savedInstanceState.getBoolean(ARG_LOADER_FORCED);
            // containsKey separates "no pending request" from false, because getBoolean returns
            // false for a missing key.
            if (savedInstanceState.containsKey(ARG_CONTROLS_VISIBLE)) {
                pendingControlVisible = savedInstanceState.getBoolean(ARG_CONTROLS_VISIBLE);
            } else {
                pendingControlVisible = null;
            }
            muted = savedInstanceState.getBoolean(ARG_MUTE);
            keepScreenOn = (LetterboxPlayerView.KeepScreenOn) savedInstanceState.get(KEEP_SCREEN_ON);
            // Defaults to true when the key is absent, matching the field's initial value.
            segmentsEnabled = savedInstanceState.getBoolean(SEGMENT_ENABLED, true);
            // valueOf throws NullPointerException when the string is missing and
            // IllegalArgumentException when the name is unknown; in both cases the field keeps its
            // default.
            try {
                fullScreenButtonState = FullScreenButtonState
                        .valueOf(savedInstanceState.getString(FULL_SCREEN_BUTTON_STATE));
            } catch (NullPointerException | IllegalArgumentException exception) {
                // Keep the default full screen button state
            }
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Hardware volume keys then adjust the music stream while this activity is in the
            // foreground.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        mainHandler = new Handler(Looper.getMainLooper());
        segmentAdapter = new PlayerSegmentAdapter();
        // The adapter registers this fragment as its segment listener here; onDestroy unregisters
        // it.
        segmentAdapter.addSegmentListener(this);
        menuHelper = new SubtitleContextMenuHelper(requireContext());
    }

    /**
     * Inflate view
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_media_player, container, false);

        unbinder = ButterKnife.bind(this, parentView);

        // Threshold for the layout listener below: in fill mode, segments are allowed only when
        // the root is taller than six control heights. For example, with a 48 px control height
        // the root must exceed 288 px.
        int minSegmentsHeight = getResources().getDimensionPixelSize(R.dimen.player_control_height);
        // Listen to view changes to allocate resources depending on how much player space is available
        parentView.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (isAdded()) {
                        sizeAllowsSegments = !isHeightMatchParent() || bottom - top > minSegmentsHeight * 6;
                        // Update segments if needed.
                        if (sizeAllowsSegments) {
                            // Each layout pass leaves the segments revealed or collapsed according
                            // to the new size.
                            revealSegmentsIfPossible();
                        } else {
                            collapseSegmentsIfNecessary();
                        }
                    }
                });

        // Enables onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        if (segmentView != null) {
            // The segment view starts gone; setup and reveal are driven by later callbacks.
            segmentView.setVisibility(View.GONE);
        }
        if (letterboxControlsView != null) {
            letterboxControlsView.setControlVisibilityChangeListener(this);
        }
        // Applies any state set through setUserInterface before the controls view existed.
        applyPendingPlayerControllerManagerViewState();

        if (letterboxPlayerView != null) {
            letterboxPlayerView.setDebugMode(SRGLetterboxDependencies.getInstance().getDebugMode());
            letterboxPlayerView.setAspectRatioListener(this);
            letterboxPlayerView.setKeepScreenOn(keepScreenOn);
            // Applies and clears a pending scale mode now that the player view exists.
            applyVideoScaleMode();
        }

        return parentView;
    }

    @Override
    public void onDestroyView() {
        // Stop view updates once the view is destroyed
        if (letterboxControlsView != null) {
            letterboxControlsView.cancel();
        }
        if (letterboxPlayerView != null) {
            // Detaching the aspect-ratio listener stops callbacks from a view that is being
            // destroyed.
            letterboxPlayerView.setAspectRatioListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the view and its layout params exist, which applyIntegrationMode requires.
        applyIntegrationMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation flips isHeightMatchParent in ORIENTATION mode, so the ratio and layout rules
        // are recomputed, and the list is rescrolled to the current segment.
        applyMaxAspectRatio();
        applyIntegrationMode();
        if (segmentView != null) {
            segmentView.scrollToCurrentSegment();
        }
        Log.d(TAG, "configurationChanged");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void connectToController() {
        if (letterboxController == null) {
            return;
        }

        if (letterboxPlayerView != null) {
            letterboxPlayerView.setLetterboxController(letterboxController);
        }

        if (letterboxControlsView != null) {
            letterboxControlsView.attachLetterboxController(letterboxController);
            letterboxControlsView.setListener(this);
        }

        if (letterboxController.getMediaPlayerController() == null) {
            collapseSegmentsIfNecessary();
            clearSegments();
        }

        if (segmentAdapter != null) {
            segmentAdapter.setLetterboxController(letterboxController);
        }

        if (informationMessage != null) {
            informationMessage.setLetterboxController(letterboxController);
        }

        letterboxController.registerListener(this);

        checkMultipleConnectionToController();
    }

    /**
     * Reverses connectToController. Unregistering first keeps controller callbacks from arriving
     * while the views are being detached.
     */
    private void disconnectFromController() {
        if (letterboxController != null) {
            letterboxController.unregisterListener(this);
        }

        if (letterboxControlsView != null) {
            letterboxControlsView.setListener(null);
            letterboxControlsView.detachLetterboxController();
        }

        if (segmentAdapter != null) {
            segmentAdapter.setLetterboxController(null);
        }

        if (informationMessage != null) {
            informationMessage.setLetterboxController(null);
        }

        if (letterboxPlayerView != null) {
            letterboxPlayerView.setLetterboxController(null);
        }
    }

    /**
     * Debug mode only: counts SRGLetterbox listeners on the controller and logs an error when more
     * than one fragment is attached to it.
     */
    private void checkMultipleConnectionToController() {
        // Sanity check
        if (letterboxController != null && isDebugMode()) {
            int participantCount = 0;
            for (SRGLetterboxController.Listener participant : letterboxController.getListeners()) {
                if (participant instanceof SRGLetterbox) {
                    participantCount++;
                }
            }
            if (participantCount > 1) {
                Log.e(TAG, "More than one letterbox connected to " + letterboxController);
            }
        }
    }

    private boolean isDebugMode() {
        return SRGLetterboxDependencies.getInstance().getDebugMode();
    }


    @Override
    public void onResume() {
        super.onResume();

        // At M and below the connection follows onResume/onPause; above M it follows
        // onStart/onStop. Each pair uses the same version test, so every connect is matched by a
        // disconnect.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            connectController();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            connectController();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            disconnectController();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            disconnectController();
        }
    }

    private void connectController() {
        // started is set before connecting, so a controller given to setLetterboxController while
        // started is connected immediately.
        started = true;

        if (letterboxController != null) {
            connectToController();
        }

        SRGLetterboxDependencies.getInstance()
                .getLetterboxComponent()
                .getLetterboxUserInteractionManager()
                .addUserInteraction(this);
    }

    private void disconnectController() {
        // Cleared first, so a controller set while stopped is only stored. The views are then
        // unwired and the fragment leaves the interaction manager.
        started = false;
        disconnectFromController();

        SRGLetterboxDependencies.getInstance()
                .getLetterboxComponent()
                .getLetterboxUserInteractionManager()
                .removeUserInteraction(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (unbinder != null) {
            unbinder.unbind();
        }

        // Removed only if setUserInterface created both the manager and the listener.
        if (accessibilityManager != null && touchExplorationStateChangeListener != null) {
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationStateChangeListener);
        }

        // segmentAdapter is non-null here because onCreate always creates it.
        segmentAdapter.removeSegmentListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.menu_fragment_player, menu);
        }
    }

    /**
     * save state
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        // Must use the same keys that onCreate reads. fullScreenButtonState is stored by enum name
        // so valueOf can restore it.
        state.putParcelable(ARG_CONTROLLER, letterboxController);
        state.putBoolean(ARG_CONTROLS_TOGGLABLE, controlsTogglable);
        state.putBoolean(ARG_LOADER_FORCED, forceLoadingIndicator);
        if (pendingControlVisible != null) {
            state.putBoolean(ARG_CONTROLS_VISIBLE, pendingControlVisible);
        }
        state.putBoolean(ARG_MUTE, muted);
        state.putSerializable(KEEP_SCREEN_ON, keepScreenOn);
        state.putBoolean(SEGMENT_ENABLED, segmentsEnabled);
        state.putString(FULL_SCREEN_BUTTON_STATE, fullScreenButtonState.toString());

        super.onSaveInstanceState(state);
    }

    @Override
    public void onMediaPlayerDisconnected(@NonNull SRGLetterboxController letterboxController, @NonNull SRGMediaPlayerController mediaPlayerController) {
        if (segmentView != null) {
            segmentView.setup(segmentAdapter, null);
        }
    }

    @Override
    public void onMediaPlayerConnected(@NonNull SRGLetterboxController letterboxController, @NonNull SRGMediaPlayerController mediaPlayerController) {
        if (segmentView != null) {
            segmentView.setup(segmentAdapter, SRGLetterbox.this);
        }

        if (letterboxControlsView != null) {
            letterboxControlsView.setFullScreenButtonBehavior(fullScreenButtonState);
            letterboxControlsView.setStereoscopicModeVisible(isStereoscopicModeVisible);
        }

        if (listener != null && this.letterboxController != null) {
            listener.onMediaDisplayed(this, letterboxController.getUrn(), null);
        }
    }

    @Override
    public void onSegmentClick(View view, Segment segment) {
        if (letterboxController != null) {
            letterboxController.playOrSeekToSegment(segment);
        }
        if (listener != null) {
            listener.onUserSegmentClick(this);
        }
    }

    @Override
    public void onMediaPlayerEvent(
            @NonNull SRGLetterboxController letterboxController,
            SRGMediaPlayerController mediaPlayerController,
            SRGMediaPlayerController.Event event, String eventValue, @Nullable MediaComposition mediaComposition) {
        // Ignored while detached. Every event goes to the subtitle menu helper, but only
        // STREAM_TIMELINE_CHANGED with a composition refreshes the segment list.
        if (!isAdded()) {
            return;
        }
        menuHelper.onMediaPlayerEvent(letterboxController, mediaPlayerController, event, eventValue, mediaComposition);
        switch (event.type) {
            case STREAM_TIMELINE_CHANGED:
                if (mediaComposition != null) {
                    segmentAdapter.filterSegmentList(SRGLetterboxController.parseSegmentList(mediaComposition));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLetterboxControllerReleased(@NonNull SRGLetterboxController letterboxController) {
        // A released controller's segments are cleared so they do not stay on screen.
        clearSegments();
    }

    /**
     * Ensure segments are collapsed
     */
    private void collapseSegmentsIfNecessary() {
        if (segmentView == null) {
            return;
        }
        segmentView.collapse();
    }

    /**
     * Ensure segments are expanded if possible
     */
    private void revealSegmentsIfPossible() {
        // Reveals only when every condition holds: both views bound, size and setting allow
        // segments, control type is not 5, and control overlays are showing. Otherwise it
        // collapses, so each call leaves the segment view in a definite state.
        if (letterboxControlsView != null
                && segmentView != null
                && sizeAllowsSegments
                && segmentsEnabled
                && getCurrentControlType() != 5
                && letterboxControlsView.isShowingControlOverlays()) {
            segmentView.reveal();
        } else {
            collapseSegmentsIfNecessary();
        }
    }

    /**
     * Listen to segment change, notify listener and update the placeholder image.
     *
     * @param segment Selected segment
     */
    @Override
    public void onSegmentHighlighted(@Nullable Segment segment) {
        // A null segment means the whole media, so a null segment identifier is reported.
        // Scrolling happens only when both a listener and a controller exist. The placeholder
        // switches to the segment's image and stays unchanged on null.
        if (listener != null && letterboxController != null) {
            if (segment != null) {
                listener.onMediaDisplayed(this, letterboxController.getUrn(), segment.getIdentifier());
            } else {
                listener.onMediaDisplayed(this, letterboxController.getUrn(), null);
            }
            if (segmentView != null) {
                segmentView.scrollToCurrentSegment();
            }
        }
        if (letterboxPlayerView != null && segment != null) {
            letterboxPlayerView.setDefaultPlaceholderUrl(segment.getImageUrl());
        }
    }

    @Override
    public void onSubtitlesClicked(@NonNull View anchor) {
        // The anchor is registered on demand so that showContextMenu routes to
        // onCreateContextMenu, where menuHelper fills in the subtitle options.
        registerForContextMenu(anchor);
        anchor.showContextMenu();
    }

    @Override
    public void onFullScreenClicked(@NonNull View anchor, boolean isFullScreen) {
        if (listener != null) {
            listener.onFullScreenClick(this, isFullScreen);
        }
    }

    @Override
    public void onStereoscopicModeClick(@NonNull View anchor) {
        if (listener != null) {
            listener.onStereoscopicModeClick(this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without a controller the context menu is left empty.
        if (letterboxController != null) {
            menuHelper.onCreateContextMenu(letterboxController, menu, v, menuInfo);
        }
    }

    /**
     * Whether the segment should be displayed or not.
     * Update UI depending on the current state.
     *
     * @param enabled True to show segments, false otherwise.
     */
    public void setSegmentsEnabled(boolean enabled) {
        // Enabling still reveals only if the other conditions in revealSegmentsIfPossible hold;
        // disabling always collapses.
        segmentsEnabled = enabled;
        if (segmentsEnabled) {
            revealSegmentsIfPossible();
        } else {
            collapseSegmentsIfNecessary();
        }
    }

    /**
     * Media composition has been loaded, update UI and notify listener
     *
     * @param letterboxController current letterbox controller
     * @param mediaComposition    related media composition
     */
    @Override
    public void onMediaCompositionLoaded(@NonNull SRGLetterboxController letterboxController, @NonNull
            MediaComposition mediaComposition) {
        // Ignored while detached. The aspect ratio is updated without forcing, so nothing changes
        // when the main chapter's ratio equals the current one.
        if (!isAdded()) {
            return;
        }

        updateAspectRatio(mediaComposition.findMainChapter().getAspectRatio(), false);

        // The list is rescrolled only when a controller is set and filterSegmentList returns true
        // for the newly parsed segments.
        if (this.letterboxController != null && segmentAdapter != null
                && segmentAdapter
                .filterSegmentList(SRGLetterboxController.parseSegmentList(mediaComposition))
                && segmentView != null) {
            segmentView.scrollToCurrentSegment();
        }

        if (listener != null) {
            listener.onMediaCompositionLoaded(this, mediaComposition);
        }
    }

    /**
     * Examples: Rational.ZERO, 0/0 (NaN) and 1/0 (infinite) are all invalid, as is null.
     */
    private boolean isInvalidAspectRatio(Rational aspectRatio) {
        return aspectRatio == null || aspectRatio.isZero() || aspectRatio.isNaN() || aspectRatio.isInfinite();
    }

    /**
     * Forces a recomputation from the loaded main chapter's ratio, or from the default ratio when
     * no composition is loaded.
     */
    private void applyMaxAspectRatio() {
        if (letterboxController != null && letterboxController.getMediaComposition() != null) {
            updateAspectRatio(letterboxController.getMediaComposition().findMainChapter().getAspectRatio(), true);
        } else {
            updateAspectRatio(defaultAspectRatio, true);
        }
    }

    /**
     * Invalid input falls back to the default, and an unchanged ratio is ignored unless forced.
     * The container ratio is ZERO in fill mode; maxAspectRatio when it is set and the video is no
     * wider; otherwise the video ratio. Example in wrap mode with a 4:3 video: if max is unset,
     * the container becomes 4:3; if max is 16:9, 4:3 ≈ 1.33 ≤ 1.78, so the container becomes 16:9.
     */
    private void updateAspectRatio(Rational aspectRatio, boolean force) {
        boolean isInvalidAspectRatio = isInvalidAspectRatio(aspectRatio);
        if (isInvalidAspectRatio) {
            aspectRatio = defaultAspectRatio;
        }
        if (force || !this.currentVideoAspectRatio.equals(aspectRatio)) {
            if (isHeightMatchParent()) {
                currentContainerAspectRatio = Rational.ZERO;
            } else if (!isInvalidAspectRatio(maxAspectRatio) && aspectRatio.floatValue() <= maxAspectRatio.floatValue()) {
                currentContainerAspectRatio = maxAspectRatio;
            } else {
                currentContainerAspectRatio = aspectRatio;
            }
            this.currentVideoAspectRatio = aspectRatio;
            if (letterboxPlayerView != null) {
                letterboxPlayerView.setContainerAspectRatio(currentContainerAspectRatio);
                // After a fallback to the default, only the container ratio is pushed; the view's
                // video ratio is left as it was.
                if (!isInvalidAspectRatio) {
                    letterboxPlayerView.setVideoAspectRatio(aspectRatio.floatValue());
                }
            }
        }
    }

    @Override
    public void onMediaLoadFailed(@NonNull SRGLetterboxController letterboxController, SRGMediaPlayerException exception) {
        Log.d(TAG, "onMediaLoadFailed: " + exception);
        // When loading fails and the fragment is attached, segments from the previous media are
        // dropped.
        if (isAdded()) {
            clearSegments();
        }
    }

    /**
     * Set the listener related to this SRGLetterbox.
     *
     * @param listener Listener to use for SRGLetterbox events
     */
    public void setListener(@Nullable Listener listener) {
        // A listener set after data is available immediately receives the current composition and
        // aspect ratios, so late registration misses neither.
        this.listener = listener;

        if (letterboxController != null && listener != null) {
            if (letterboxController.getMediaComposition() != null) {
                listener.onMediaCompositionLoaded(this, letterboxController.getMediaComposition());
            }
            if (letterboxPlayerView != null) {
                listener.onAspectRatioChanged(this,
                        letterboxPlayerView.getActualVideoAspectRatio(),
                        letterboxPlayerView.getContainerAspectRatio(),
                        letterboxPlayerView.isAutoAspect());
            }
        }
    }

    // region LetterboxControlsView PlayerControllerManagerView methods

    /**
     * Set user interface.
     *
     * @param initiallyVisible True if controls should be initially visible.
     * @param togglable        True if controls can be toggled by user action.
     */
    public void setUserInterface(boolean initiallyVisible, boolean togglable) {
        // By default, controls are always shown while touch exploration is enabled.
        setUserInterface(initiallyVisible, togglable, true);
    }

    /**
     * Set user interface.
     *
     * @param initiallyVisible                   True if controls should be initially visible.
     * @param togglable                          True if controls can be toggled by user action.
     * @param visibleWhenTouchExplorationEnabled True if controls should be always displayed with
     *                                           touch exploration plugins enabled.
     */
    public void setUserInterface(boolean initiallyVisible, boolean togglable, boolean visibleWhenTouchExplorationEnabled) {

        // If we have to display control while touch exploration is enabled, configure accessibility
        // manager change listener to react on activation change at runtime.
        controlsTogglable = togglable;
        controlsShowInTouchExploration = visibleWhenTouchExplorationEnabled;

        boolean isVisible = initiallyVisible;
        if (visibleWhenTouchExplorationEnabled) {
            // The manager and listener are created at most once per fragment. The listener only
            // forces controls visible when exploration turns on; it never hides them when
            // exploration turns off.
            if (accessibilityManager == null) {
                accessibilityManager = (AccessibilityManager) requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

                if (touchExplorationStateChangeListener == null) {
                    touchExplorationStateChangeListener = enabled -> {
                        if (enabled && controlsShowInTouchExploration) {
                            pendingControlVisible = true;
                            controlsInteractive = true;
                            mainHandler.post(SRGLetterbox.this::applyPendingPlayerControllerManagerViewState);
                        }
                    };

                    accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationStateChangeListener);
                }
            }
            // Example: initiallyVisible false with touch exploration on gives isVisible true.
            isVisible = initiallyVisible || (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled());
        }

        // Controls stay interactive if shown or togglable; hidden controls that cannot be toggled
        // are not interactive.
        controlsInteractive = isVisible || togglable;

        // We can not directly call view methods, only cache the state to restore when they are created
        pendingControlVisible = isVisible;
        applyPendingPlayerControllerManagerViewState();
    }

    /**
     * Does nothing until the controls view is bound, which is why onCreateView calls it again.
     * Toggleability, interactivity and the forced loader are reapplied on every call, but each
     * visibility request is applied only once.
     */
    private void applyPendingPlayerControllerManagerViewState() {
        if (letterboxControlsView == null) {
            return;
        }

        letterboxControlsView.setControlsToggleable(controlsTogglable);
        letterboxControlsView.setInteractive(controlsInteractive);

        Boolean visible = pendingControlVisible;
        if (visible != null) {
            if (visible) {
                letterboxControlsView.showControls();
            } else {
                letterboxControlsView.hideControls();
            }
            pendingControlVisible = null;
        }

        // Force display of loading indicator if needed
        letterboxControlsView.setForceLoadingIndicator(forceLoadingIndicator);
    }

    public void useMainController() {
        SRGLetterboxController letterboxController = SRGLetterboxDependencies.getInstance()
                        .getSrgLetterboxControllerRepository()
                        .getMainController();
        setLetterboxController(letterboxController);
    }

    public void useSecondaryController() {
        // Only detaches; the next play or prepare fetches a controller from the repository.
        setLetterboxController(null);
    }

    /**
     * Disconnects the old controller before replacing it, copies the fragment's mute state to the
     * new one, and connects it only while started; otherwise connectController connects it later.
     * Passing the current controller again disconnects and then reconnects it.
     */
    public void setLetterboxController(@Nullable SRGLetterboxController newLetterboxController) {
        if (letterboxController != null) {
            disconnectFromController();
        }

        letterboxController = newLetterboxController;

        if (letterboxController != null) {
            letterboxController.setMute(muted);
        }

        if (started) {
            connectToController();
        }
    }

    @Nullable
    public SRGLetterboxController getLetterboxController() {
        return letterboxController;
    }

    /**
     * Returns 0 while the controls view is not bound.
     */
    public int getCurrentControlType() {
        if (letterboxControlsView != null) {
            return letterboxControlsView.getCurrentControlType();
        }
        return 0;
    }

    /**
     * Release the letterbox controller.
     */
    public void release() {
        // Releases the controller but keeps the reference in the field.
        if (letterboxController != null) {
            letterboxController.release();
        }
    }

    /**
     * Stored so that onCreateView can apply it to a player view created later.
     */
    public void setKeepScreenOn(LetterboxPlayerView.KeepScreenOn keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        if (letterboxPlayerView != null) {
            letterboxPlayerView.setKeepScreenOn(keepScreenOn);
        }
    }

    // endregion

    /**
     * Prepare playback
     *
     * @param mediaUrn          Urn you wish to prepare.
     * @param startPositionMs   A position which should be set at start, null otherwise.
     * @param playbackSettings  Settings to be used for this playback.
     */
    public void prepare(String mediaUrn, Long startPositionMs, SRGLetterboxController.PlaybackSettings playbackSettings) {
        // Uses the same controller fallback and segment clearing as play, but calls prepare
        // instead of play.
        if (letterboxController == null) {
            SRGLetterboxController mainController = SRGLetterboxDependencies.getInstance()
                    .getSrgLetterboxControllerRepository()
                    .getOrCreateController(-1);
            setLetterboxController(mainController);
        }

        if (!TextUtils.equals(letterboxController.getUrn(), mediaUrn)) {
            clearSegments();
        }

        letterboxController.prepare(mediaUrn, startPositionMs, playbackSettings);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Decrements the counter under the same class lock the constructor uses.
        synchronized (SRGLetterbox.class) {
            debugObjectCount--;
        }
    }

    @Override
    public void onUserCanceledContinuousPlayback() {
        if (listener != null) {
            listener.onUserCanceledContinuousPlayback(this);
        }
    }

    @Override
    public void onUserSelectedContinuousPlayback() {
        if (listener != null) {
            listener.onUserSelectedContinuousPlayback(this);
        }
    }

    @Override
    public void onUserIsSeeking(long value) {
        if (listener != null) {
            listener.onUserSeek(value);
        }
        if (segmentAdapter != null) {
            segmentAdapter.setUserProgress(value);
        }
    }

    @Override
    public void onUserSeekStart() {
        // The adapter is told that the user is changing progress until onUserSeekEnd.
        isUserSeeking = true;
        if (segmentAdapter != null) {
            segmentAdapter.setUserChangingProgress(true);
        }
    }

    @Override
    public void onUserSeekEnd() {
        isUserSeeking = false;
        // The listener receives null to mark the end of the seek, as documented on
        // Listener.onUserSeek.
        if (listener != null) {
            listener.onUserSeek(null);
        }
        if (segmentAdapter != null) {
            segmentAdapter.setUserChangingProgress(false);
        }
    }

    // Manage in collaboration with {@link SegmentView}
    @Override
    public void onSegmentTouchEvent(MotionEvent ev) {
        // Touching the segment list shows the controls.
        if (letterboxControlsView != null) {
            Log.d(TAG, "onSegmentTouchEvent " + ev.getAction());
            letterboxControlsView.showControls();
        }
    }

    @Override
    public void onControlVisibilityChanged(int newVisibility) {
        // VISIBLE means the controls got hidden, which collapses the segments; shown controls let
        // them reveal if allowed.
        if (newVisibility == View.VISIBLE) {
            collapseSegmentsIfNecessary();
        } else {
            revealSegmentsIfPossible();
        }

        // The listener is notified after the segment state has been updated.
        if (listener != null) {
            listener.onControlVisibilityChanged(newVisibility);
        }
    }

    @Override
    public void onAspectRatioChanged(float videoAspectRatio, float containerAspectRatio, boolean isAutoScaled) {
        if (listener != null) {
            // Relays the player view's ratios, adding this fragment as the source.
            listener.onAspectRatioChanged(this, videoAspectRatio, containerAspectRatio, isAutoScaled);
        }
    }

    private void applyVideoScaleMode() {
        SRGMediaPlayerView.ScaleMode mode = videoScaleMode;
        // The mode is cleared only once applied; without a player view it stays pending for
        // onCreateView.
        if (mode != null && letterboxPlayerView != null) {
            letterboxPlayerView.setScaleMode(mode);
            this.videoScaleMode = null;
        }
    }
}
