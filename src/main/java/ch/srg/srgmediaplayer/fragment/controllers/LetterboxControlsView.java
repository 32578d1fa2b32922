/*
 * Renders the state of an SRGLetterboxController as one of the CONTROL_TYPE values, and sets every
 * child's visibility in update(). Controller callbacks, setters and button actions change fields
 * and then call update(). Once a controller is attached, a self-reposting runnable refreshes the
 * seek bar, the times and both countdowns every 500 ms, and an expired countdown starts playback
 * itself. Another runnable hides shown controls a few seconds after the last action while the
 * media plays. Attaching registers this view with the controller and starts the periodic refresh,
 * detaching undoes both, and cancel() drops whatever is still pending.
 */
package ch.srg.srgmediaplayer.fragment.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.model.BlockingReason;
import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.srgmediaplayer.fragment.LetterboxActions;
import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.DateFormatter;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxMediaFetcher;
import ch.srg.srgmediaplayer.fragment.utils.TextViewUtils;
import ch.srg.srgmediaplayer.fragment.views.CountDownView;

import java.util.Date;

/**
 * The controls over the player: play/pause, skip, seek bar with times, live, subtitles, 360 and full
 * screen buttons, a loading indicator, the message of a failed or blocked media (with a countdown
 * for one that starts later), and the proposal of the next media at the end of one. The controls
 * show and hide on a tap when toggleable, and hide by themselves while playing; when hidden, a
 * compact progress bar stands in for them.
 */
public class LetterboxControlsView extends FrameLayout implements SRGLetterboxController.Listener {

    /** Nothing to show. */
    public static final int CONTROL_TYPE_NONE = 0;
    /** A media is loading. */
    public static final int CONTROL_TYPE_LOADING = 1;
    /** A media is there: the playback controls. */
    public static final int CONTROL_TYPE_MEDIA = 2;
    /** The media failed or is blocked: its message. */
    public static final int CONTROL_TYPE_ERROR = 3;
    /** The media is available later: a countdown to its start. */
    public static final int CONTROL_TYPE_COUNTDOWN = 4;
    /** The media ended: the proposal of the next one. */
    public static final int CONTROL_TYPE_CONTINUOUS_PLAYBACK = 5;

    /**
     * Delay after which shown controls hide themselves, counted from the latest scheduleAutoHide
     * call, and only while the media plays.
     */
    private static final long AUTO_HIDE_MS = 4_000;
    /**
     * Period of periodicUpdate, so times and countdowns move in half-second steps.
     */
    private static final long PROGRESS_UPDATE_MS = 500;
    /**
     * Wait between the end of a media and the automatic start of the proposed next one;
     * nextMediaDate is set to now plus this value.
     */
    private static final long CONTINUOUS_PLAYBACK_MS = 10_000;

    /**
     * Hears the visibility of the compact progress bar that stands in for the controls: VISIBLE
     * when the controls get hidden, GONE when they get shown.
     */
    public interface ControlVisibilityChangeListener {
        /**
         * newVisibility is VISIBLE or GONE, and reportVisibility calls this only when the value
         * differs from the one it reported last.
         */
        void onControlVisibilityChanged(int newVisibility);
    }

    /**
     * What the user did on the controls.
     */
    public interface Listener {
        /**
         * The anchor is the clicked button, for placing whatever the listener opens.
         */
        void onSubtitlesClicked(@NonNull View anchor);

        /**
         * @param isFullScreen the state asked for.
         */
        void onFullScreenClicked(@NonNull View anchor, boolean isFullScreen);

        /**
         * Called only when the stereoscopic button is clicked, and update shows that button only
         * for a 360 chapter with setStereoscopicModeVisible(true).
         */
        void onStereoscopicModeClick(@NonNull View anchor);

        /**
         * Called from the cancel button, and only when a proposal was pending.
         */
        void onUserCanceledContinuousPlayback();

        /**
         * Called before the proposed media is played, both on the play button and when the
         * countdown runs out.
         */
        void onUserSelectedContinuousPlayback();

        /**
         * The position the user drags the seek bar to, in ms.
         */
        void onUserIsSeeking(long value);

        /**
         * Auto-hide stays off from this call until onUserSeekEnd.
         */
        void onUserSeekStart();

        /**
         * Called after the controller was asked to seek to the position where the drag was
         * released.
         */
        void onUserSeekEnd();
    }

    /**
     * Holds the playback controls; isShowingControlOverlays reads its visibility.
     */
    private final View overlay;
    private final ImageButton playPauseButton;
    private final ImageButton rewindButton;
    private final ImageButton forwardButton;
    private final SeekBar seekBar;
    private final TextView positionView;
    private final TextView durationView;
    private final TextView liveButton;
    private final ImageButton subtitlesButton;
    private final ImageButton stereoscopicButton;
    private final ImageButton fullScreenButton;
    /**
     * Shown only in the media state while the controls are hidden, with the same max and progress
     * as the seek bar.
     */
    private final ProgressBar compactProgress;
    /**
     * Its visibility is set apart from controlType, so it can show over the playback controls.
     */
    private final ProgressBar loadingIndicator;
    private final View messagePanel;
    private final ImageView messageIcon;
    private final TextView messageView;
    private final CountDownView countDownView;
    private final View retryButton;
    private final View continuousPanel;
    private final TextView nextTitleView;
    private final CountDownView nextCountDownView;

    /**
     * Formats millisecond values for the position and duration texts.
     */
    private final DateFormatter durationFormatter;

    /**
     * Null while detached, and every use checks for that.
     */
    @Nullable
    private SRGLetterboxController letterboxController;
    /**
     * Set and cleared together with letterboxController, and decides which buttons are usable and
     * which play/pause icon shows.
     */
    @Nullable
    private LetterboxActions actions;
    @Nullable
    private Listener listener;
    @Nullable
    private ControlVisibilityChangeListener controlVisibilityChangeListener;
    @NonNull
    private FullScreenButtonState fullScreenButtonState = FullScreenButtonState.BUTTON_ORIENTATION;

    /**
     * Whether the user wants the controls shown; the overlay is visible only when this holds and
     * the type is CONTROL_TYPE_MEDIA.
     */
    private boolean controlsShown;
    private boolean toggleable = true;
    private boolean interactive = true;
    private boolean forceLoadingIndicator;
    private boolean stereoscopicModeVisible;
    /**
     * True between the start and end of a seek bar drag; it freezes updateProgress and blocks
     * auto-hide so the thumb stays under the finger.
     */
    private boolean userSeeking;
    /**
     * Result of computeControlType from the last update; updateCountDowns and the touch handling
     * read this cached value.
     */
    private int controlType = CONTROL_TYPE_NONE;
    /**
     * Last visibility sent to the visibility listener; -1 matches neither VISIBLE nor GONE, so the
     * next report always goes out.
     */
    private int reportedVisibility = -1;
    /**
     * Non-null while a next media is proposed, and then it outranks an error in
     * computeControlType.
     */
    @Nullable
    private String nextUrn;
    /**
     * Epoch milliseconds at which a media blocked by its start date becomes valid, or 0 when there
     * is none.
     */
    private long startDate;
    /**
     * Epoch milliseconds at which the proposed media starts by itself.
     */
    private long nextMediaDate;

    /**
     * Kept as one instance so removeCallbacks can cancel a pending hide.
     */
    private final Runnable autoHide = this::hideControls;
    /**
     * Runs until removed: attach posts it, and detach or cancel removes it.
     */
    private final Runnable periodicUpdate = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            updateCountDowns();
            // Reposting from inside run keeps the 500 ms loop going.
            postDelayed(this, PROGRESS_UPDATE_MS);
        }
    };

    public LetterboxControlsView(@NonNull Context context) {
        this(context, null);
    }

    public LetterboxControlsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterboxControlsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated into this view, so the children below are found directly on it.
        LayoutInflater.from(context).inflate(R.layout.letterbox_controls_view, this, true);
        overlay = findViewById(R.id.letterbox_controls_overlay);
        playPauseButton = findViewById(R.id.letterbox_controls_play_pause);
        rewindButton = findViewById(R.id.letterbox_controls_rewind);
        forwardButton = findViewById(R.id.letterbox_controls_forward);
        seekBar = findViewById(R.id.letterbox_controls_seek_bar);
        positionView = findViewById(R.id.letterbox_controls_position);
        durationView = findViewById(R.id.letterbox_controls_duration);
        liveButton = findViewById(R.id.letterbox_controls_live);
        subtitlesButton = findViewById(R.id.letterbox_controls_subtitles);
        stereoscopicButton = findViewById(R.id.letterbox_controls_stereoscopic);
        fullScreenButton = findViewById(R.id.letterbox_controls_fullscreen);
        compactProgress = findViewById(R.id.letterbox_controls_compact_progress);
        loadingIndicator = findViewById(R.id.letterbox_controls_loading);
        messagePanel = findViewById(R.id.letterbox_controls_message_panel);
        messageIcon = findViewById(R.id.letterbox_controls_message_icon);
        messageView = findViewById(R.id.letterbox_controls_message);
        countDownView = findViewById(R.id.letterbox_controls_countdown);
        retryButton = findViewById(R.id.letterbox_controls_retry);
        continuousPanel = findViewById(R.id.letterbox_controls_continuous_panel);
        nextTitleView = findViewById(R.id.letterbox_controls_next_title);
        nextCountDownView = findViewById(R.id.letterbox_controls_next_countdown);
        durationFormatter = new DateFormatter(context, DateFormatter.DURATION);

        playPauseButton.setOnClickListener(v -> onPlayPauseClicked());
        rewindButton.setOnClickListener(v -> {
            if (actions != null) {
                actions.goBackward();
            }
            // Restarts the hide delay, so the controls stay up for the full delay after each skip.
            scheduleAutoHide();
        });
        forwardButton.setOnClickListener(v -> {
            if (actions != null) {
                actions.goForward();
            }
            scheduleAutoHide();
        });
        liveButton.setOnClickListener(v -> {
            if (letterboxController != null) {
                letterboxController.goBackToLive();
            }
        });
        subtitlesButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSubtitlesClicked(v);
            }
        });
        stereoscopicButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onStereoscopicModeClick(v);
            }
        });
        fullScreenButton.setOnClickListener(v -> {
            if (listener != null) {
                // Asks for the opposite of the current orientation: in portrait it requests full
                // screen, in landscape it requests leaving it.
                listener.onFullScreenClicked(v, !isLandscape());
            }
        });
        retryButton.setOnClickListener(v -> {
            if (letterboxController != null) {
                letterboxController.play();
            }
        });
        findViewById(R.id.letterbox_controls_next_cancel).setOnClickListener(v -> cancelContinuousPlayback());
        findViewById(R.id.letterbox_controls_next_play).setOnClickListener(v -> playNextMedia());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // updateProgress also moves the bar through setProgress, so only user drags update
                // the text and reach the listener.
                if (fromUser) {
                    TextViewUtils.setTextIfNotEqual(positionView, durationFormatter.format(progress));
                    if (listener != null) {
                        listener.onUserIsSeeking(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                userSeeking = true;
                removeCallbacks(autoHide);
                if (listener != null) {
                    listener.onUserSeekStart();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                userSeeking = false;
                if (letterboxController != null) {
                    // Only the release seeks the player; during the drag only the position text
                    // and the listener follow the thumb.
                    letterboxController.seekTo(bar.getProgress());
                }
                if (listener != null) {
                    listener.onUserSeekEnd();
                }
                scheduleAutoHide();
            }
        });
        // Sets the initial state with no controller: type NONE, or LOADING when the loading
        // indicator is forced.
        update();
    }

    // region wiring

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setControlVisibilityChangeListener(@Nullable ControlVisibilityChangeListener listener) {
        this.controlVisibilityChangeListener = listener;
        // Resetting makes the new listener hear the current state at once, even if it equals the
        // last reported one.
        reportedVisibility = -1;
        reportVisibility();
    }

    public void attachLetterboxController(@NonNull SRGLetterboxController controller) {
        // Attaching the same controller again keeps the existing registration and the running
        // refresh loop.
        if (letterboxController == controller) {
            return;
        }
        // Unregisters the previous controller first, so it no longer drives this view.
        detachLetterboxController();
        letterboxController = controller;
        actions = new LetterboxActions(controller);
        controller.registerListener(this);
        // Removing before posting keeps a single refresh loop running.
        removeCallbacks(periodicUpdate);
        post(periodicUpdate);
        update();
    }

    public void detachLetterboxController() {
        if (letterboxController != null) {
            letterboxController.unregisterListener(this);
        }
        letterboxController = null;
        actions = null;
        // A proposal belongs to the controller being left.
        nextUrn = null;
        removeCallbacks(periodicUpdate);
        update();
    }

    /**
     * Stops every pending update; the view is going away.
     */
    public void cancel() {
        // The controller listener stays registered; only the posted runnables are dropped.
        removeCallbacks(periodicUpdate);
        removeCallbacks(autoHide);
    }

    // endregion

    // region settings

    public void setFullScreenButtonBehavior(@NonNull FullScreenButtonState state) {
        // Each setter calls update so the change shows at once.
        this.fullScreenButtonState = state;
        update();
    }

    public void setStereoscopicModeVisible(boolean visible) {
        this.stereoscopicModeVisible = visible;
        update();
    }

    public void setControlsToggleable(boolean toggleable) {
        this.toggleable = toggleable;
        // Rechecks auto-hide: when no longer toggleable, the pending hide is removed and none is
        // scheduled.
        scheduleAutoHide();
    }

    /**
     * Non-interactive controls ignore touches.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        update();
    }

    public void setForceLoadingIndicator(boolean force) {
        // Forcing outranks a connected player in computeControlType, but a pending proposal or an
        // error still comes first.
        this.forceLoadingIndicator = force;
        update();
    }

    // endregion

    // region visibility

    public void showControls() {
        controlsShown = true;
        update();
        // Starts the hide delay only if the media is playing; paused controls stay shown.
        scheduleAutoHide();
    }

    public void hideControls() {
        // Also runs as the autoHide callback itself; removing covers an explicit call that comes
        // before it.
        removeCallbacks(autoHide);
        controlsShown = false;
        update();
    }

    /**
     * True while the playback controls are shown.
     */
    public boolean isShowingControlOverlays() {
        // Reads the overlay, so it reflects the last update: true only in the media state with
        // controls shown.
        return overlay.getVisibility() == VISIBLE;
    }

    /**
     * One of the CONTROL_TYPE constants.
     */
    public int getCurrentControlType() {
        return controlType;
    }

    /**
     * Removing first leaves at most one pending hide. For example, with controls shown but the
     * media paused, nothing is posted and the controls stay up.
     */
    private void scheduleAutoHide() {
        removeCallbacks(autoHide);
        if (toggleable && controlsShown && !userSeeking && letterboxController != null && letterboxController.isPlaying()) {
            postDelayed(autoHide, AUTO_HIDE_MS);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches on hidden controls only reveal them.
        return !interactive || (!controlsShown && toggleable && controlType == CONTROL_TYPE_MEDIA);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means no later event of the gesture reaches this view.
        if (!interactive || !toggleable || controlType != CONTROL_TYPE_MEDIA) {
            return false;
        }
        // The down event is consumed so the up event arrives, and each up toggles the controls.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (controlsShown) {
                hideControls();
            } else {
                showControls();
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The compact bar is reported VISIBLE whenever the overlay is not shown, which includes states
     * other than media where the bar itself is GONE.
     */
    private void reportVisibility() {
        int visibility = isShowingControlOverlays() ? GONE : VISIBLE;
        if (visibility != reportedVisibility) {
            reportedVisibility = visibility;
            if (controlVisibilityChangeListener != null) {
                controlVisibilityChangeListener.onControlVisibilityChanged(visibility);
            }
        }
    }

    // endregion

    // region state

    private int computeControlType() {
        // Priority, from first to last: no controller or URN, a pending proposal, a fatal error (a
        // countdown if startDate is still ahead, otherwise the message), loading, and then media.
        // For example, a blocked error with startDate 0 gives CONTROL_TYPE_ERROR.
        SRGLetterboxController controller = letterboxController;
        if (controller == null || controller.getUrn() == null) {
            return forceLoadingIndicator ? CONTROL_TYPE_LOADING : CONTROL_TYPE_NONE;
        }
        if (nextUrn != null) {
            return CONTROL_TYPE_CONTINUOUS_PLAYBACK;
        }
        if (controller.getFatalError() != null) {
            return startDate > System.currentTimeMillis() ? CONTROL_TYPE_COUNTDOWN : CONTROL_TYPE_ERROR;
        }
        // && binds tighter than ||, so a controller that is loading while a player is connected
        // stays in the media state, and the loading indicator then shows over the controls.
        if (forceLoadingIndicator || controller.isLoading() && controller.getMediaPlayerController() == null) {
            return CONTROL_TYPE_LOADING;
        }
        return CONTROL_TYPE_MEDIA;
    }

    /**
     * Derives every visibility from the fields and the controller, so any change of state must be
     * followed by a call to it.
     */
    private void update() {
        controlType = computeControlType();
        SRGLetterboxController controller = letterboxController;
        boolean media = controlType == CONTROL_TYPE_MEDIA;

        // The overlay and the compact bar exclude each other, and both are hidden outside the
        // media state.
        overlay.setVisibility(media && controlsShown ? VISIBLE : GONE);
        compactProgress.setVisibility(media && !controlsShown ? VISIBLE : GONE);
        loadingIndicator.setVisibility(forceLoadingIndicator || (controller != null && controller.isLoading()) ? VISIBLE : GONE);
        messagePanel.setVisibility(controlType == CONTROL_TYPE_ERROR || controlType == CONTROL_TYPE_COUNTDOWN ? VISIBLE : GONE);
        continuousPanel.setVisibility(controlType == CONTROL_TYPE_CONTINUOUS_PLAYBACK ? VISIBLE : GONE);
        setEnabledDeep(interactive);

        // Skipped while detached, so these buttons keep the state they had last.
        if (controller != null && actions != null) {
            boolean playing = controller.getPlayWhenReady();
            // A playing media that cannot pause gets the stop icon, which matches what
            // onPlayPauseClicked does on a tap.
            playPauseButton.setImageResource(!playing ? R.drawable.letterbox_ic_play
                    : actions.canPause() ? R.drawable.letterbox_ic_pause : R.drawable.letterbox_ic_stop);
            playPauseButton.setContentDescription(getContext().getString(playing ? R.string.letterbox_pause : R.string.letterbox_play));
            // INVISIBLE keeps the space of the skip buttons, so the play button keeps its place.
            rewindButton.setVisibility(actions.canRewind() ? VISIBLE : INVISIBLE);
            forwardButton.setVisibility(actions.canForward() ? VISIBLE : INVISIBLE);
            liveButton.setVisibility(controller.isLive() ? VISIBLE : GONE);
            // The live button and the seek bar are not part of setEnabledDeep; here they need both
            // interactivity and the matching action.
            liveButton.setEnabled(interactive && actions.canGoBackToLive());
            seekBar.setEnabled(interactive && actions.canSeek());
            SRGMediaPlayerController player = controller.getMediaPlayerController();
            subtitlesButton.setVisibility(player != null && !player.getSubtitleTrackList().isEmpty() ? VISIBLE : GONE);
            Chapter chapter = currentChapter();
            stereoscopicButton.setVisibility(stereoscopicModeVisible && chapter != null && chapter.is360() ? VISIBLE : GONE);
        }
        // Depends only on the setting, so it applies with or without a controller.
        fullScreenButton.setVisibility(fullScreenButtonState == FullScreenButtonState.BUTTON_ORIENTATION ? VISIBLE : GONE);

        // The message is filled only while its panel shows.
        if (messagePanel.getVisibility() == VISIBLE && controller != null) {
            Throwable error = controller.getFatalError();
            String reason = error instanceof SRGLetterboxMediaFetcher.BlockedException
                    ? ((SRGLetterboxMediaFetcher.BlockedException) error).blockReason : null;
            messageView.setText(controller.getLocalizedErrorException().first);
            int icon = SRGLetterboxController.getBlockReasonDrawable(reason);
            messageIcon.setImageResource(icon);
            // A drawable id of 0 means there is no icon for that reason.
            messageIcon.setVisibility(icon != 0 ? VISIBLE : GONE);
            countDownView.setVisibility(controlType == CONTROL_TYPE_COUNTDOWN ? VISIBLE : GONE);
            // Retry is offered only for errors that carry no block reason.
            retryButton.setVisibility(reason == null ? VISIBLE : GONE);
        }
        updateProgress();
        updateCountDowns();
        reportVisibility();
    }

    /**
     * Covers only these six buttons; the seek bar and the live button get their enabled state in
     * update.
     */
    private void setEnabledDeep(boolean enabled) {
        playPauseButton.setEnabled(enabled);
        rewindButton.setEnabled(enabled);
        forwardButton.setEnabled(enabled);
        subtitlesButton.setEnabled(enabled);
        stereoscopicButton.setEnabled(enabled);
        fullScreenButton.setEnabled(enabled);
    }

    private void updateProgress() {
        SRGLetterboxController controller = letterboxController;
        // While dragging, the bar is left to the user so it doesn't jump back to the playing
        // position.
        if (controller == null || userSeeking) {
            return;
        }
        Long position = controller.getMediaPosition();
        long duration = controller.getMediaDuration();
        int max = (int) Math.max(0, duration);
        // Clamped into [0, max]: with a duration of 60000 and a position of 75000 the progress is
        // 60000, and a null position gives 0. A negative duration gives a max of 0.
        int progress = (int) Math.max(0, Math.min(max, position != null ? position : 0));
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        // The multiplication is done in long so long media can't overflow int. For example, max
        // 120000 at 50 percent buffered gives a secondary progress of 60000.
        seekBar.setSecondaryProgress((int) ((long) max * controller.getBufferPercentage() / 100));
        compactProgress.setMax(max);
        compactProgress.setProgress(progress);
        TextViewUtils.setTextIfNotEqual(positionView, durationFormatter.format(progress));
        // A live stream shows no duration text.
        TextViewUtils.setTextIfNotEqual(durationView, controller.isLive() ? "" : durationFormatter.format(max));
    }

    /**
     * Runs on every update and every 500 ms, and acts only in the two countdown states.
     */
    private void updateCountDowns() {
        long now = System.currentTimeMillis();
        if (controlType == CONTROL_TYPE_COUNTDOWN) {
            // Clamped at 0, so an elapsed date shows zero rather than a negative time.
            countDownView.setRemainingTime(Math.max(0, startDate - now));
            if (startDate <= now && letterboxController != null) {
                // The media is available now: load it again.
                startDate = 0;
                letterboxController.play();
            }
        } else if (controlType == CONTROL_TYPE_CONTINUOUS_PLAYBACK) {
            nextCountDownView.setRemainingTime(Math.max(0, nextMediaDate - now));
            // When time is up, this does the same as the play button of the proposal.
            if (nextMediaDate <= now) {
                playNextMedia();
            }
        }
    }

    @Nullable
    private Chapter currentChapter() {
        SRGLetterboxController controller = letterboxController;
        MediaComposition composition = controller != null ? controller.getMediaComposition() : null;
        return composition != null ? composition.findChapter(controller.getUrn()) : null;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // endregion

    // region actions

    private void onPlayPauseClicked() {
        // Three outcomes that match the icon update sets: play when not playing, pause when
        // pausing is allowed, otherwise stop.
        SRGLetterboxController controller = letterboxController;
        if (controller == null || actions == null) {
            return;
        }
        if (!controller.getPlayWhenReady()) {
            controller.play();
        } else if (actions.canPause()) {
            controller.pause();
        } else {
            controller.stopMedia();
        }
        update();
        scheduleAutoHide();
    }

    /**
     * Proposes only a next URN that is a chapter of the current composition; otherwise the state
     * stays as it is. For example, a media that ends at time t starts the next one at t + 10000
     * unless cancelled.
     */
    private void proposeNextMedia() {
        SRGLetterboxController controller = letterboxController;
        String next = controller != null ? controller.getNextMedia() : null;
        MediaComposition composition = controller != null ? controller.getMediaComposition() : null;
        Chapter chapter = composition != null && next != null ? composition.findChapter(next) : null;
        if (chapter == null) {
            return;
        }
        nextUrn = next;
        nextMediaDate = System.currentTimeMillis() + CONTINUOUS_PLAYBACK_MS;
        nextTitleView.setText(chapter.getTitle());
        update();
    }

    private void cancelContinuousPlayback() {
        // Without a proposal the listener is not told.
        if (nextUrn == null) {
            return;
        }
        nextUrn = null;
        update();
        if (listener != null) {
            listener.onUserCanceledContinuousPlayback();
        }
    }

    private void playNextMedia() {
        String next = nextUrn;
        if (next == null) {
            return;
        }
        // Cleared before playing, so neither onPlaybackStart nor the next tick sees the proposal
        // and plays it a second time.
        nextUrn = null;
        if (listener != null) {
            listener.onUserSelectedContinuousPlayback();
        }
        if (letterboxController != null) {
            // The next media reuses the current playback settings.
            letterboxController.play(next, null, letterboxController.getPlaybackSettings());
        }
        update();
    }

    // endregion

    // region controller listener

    @Override
    public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController,
                                   SRGMediaPlayerController.Event event, String urn, @Nullable MediaComposition mediaComposition) {
        // Completion opens the proposal. A playing-state change reschedules auto-hide, so starting
        // playback arms the timer and pausing disarms it.
        if (event.type == SRGMediaPlayerController.Event.Type.MEDIA_COMPLETED) {
            proposeNextMedia();
        } else if (event.type == SRGMediaPlayerController.Event.Type.PLAYING_STATE_CHANGE) {
            scheduleAutoHide();
        }
        update();
    }

    @Override
    public void onMediaCompositionLoaded(@NonNull SRGLetterboxController controller, @NonNull MediaComposition mediaComposition) {
        // A new composition can change the chapter and the 360 button.
        update();
    }

    @Override
    public void onMediaLoadFailed(@NonNull SRGLetterboxController controller, SRGMediaPlayerException exception) {
        // Reset on each failure so an older start date doesn't carry over.
        startDate = 0;
        if (exception instanceof SRGLetterboxMediaFetcher.BlockedException
                && BlockingReason.isStartDate(((SRGLetterboxMediaFetcher.BlockedException) exception).blockReason)) {
            Chapter chapter = currentChapter();
            Date validFrom = chapter != null ? chapter.getValidFrom() : null;
            startDate = validFrom != null ? validFrom.getTime() : 0;
        }
        update();
    }

    @Override
    public void onMediaPlayerConnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
        update();
    }

    @Override
    public void onMediaPlayerDisconnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
        update();
    }

    @Override
    public void onLoadingStateChanged(@NonNull SRGLetterboxController controller) {
        update();
    }

    @Override
    public void onPlaybackStart(@NonNull SRGLetterboxController controller, String urn, Long overriddenStartPosition,
                                SRGLetterboxController.PlaybackSettings playbackSettings, int streamType) {
        // A new playback drops any proposal and countdown.
        nextUrn = null;
        startDate = 0;
        update();
    }

    @Override
    public void onLetterboxControllerReleased(@NonNull SRGLetterboxController controller) {
        // Clears the proposal and refreshes; letterboxController is left as it was.
        nextUrn = null;
        update();
    }

    // endregion
}
