/*
 * Adapts an SRGLetterbox component to the abstract media player facade. Binding makes this object
 * the component's listener, installs the controller and, for a LetterboxFragment, the segment
 * highlight listener; unbinding clears all three. Play and prepare calls pass the URN and an
 * optional start position to the component, then schedule a hide of the controls overlay or show
 * it at once. Every show or hide goes through one Handler, so each new request cancels any delayed
 * hide still pending. Segment highlights are converted to MediaInfo, kept as the current segment
 * and reported to the facade listener, together with any blocking reason.
 */
package ch.srf.android.media.facade;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.media.entity.MediaInfo;
import ch.srf.android.media.fragment.LetterboxFragment;
import ch.srf.android.media.util.Urn;
import ch.srg.mediaplayer.segment.model.Segment;
import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.SRGLetterbox;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

/**
 * Player facade wrapping new fragment
 */
public class MediaPlayerFacadeFragment extends AbstractMediaPlayerFacade<SRGLetterbox>
        implements SegmentSupport, LetterboxFragment.OnSegmentHighlightListener, SRGLetterbox.Listener {

    /**
     * Tied to the looper of the thread that builds the facade. It only ever holds the delayed
     * hide, so clearing all its messages cancels a pending hide.
     */
    private final Handler lazyControlsDispatcher = new Handler();

    /**
     * Last highlighted segment as MediaInfo, or null when none is highlighted. It is returned by
     * getSegmentInfo and passed as the previous value on the next highlight.
     */
    private MediaInfo segmentInfo;

    public MediaPlayerFacadeFragment(Context context, boolean isTablet, Profiler chronoProfiler) {
        super(context, isTablet, chronoProfiler);
    }

    @Override
    protected SRGLetterboxController onCreateLetterboxController(SRGLetterbox component) {
        return component.getLetterboxController();
    }

    @Override
    protected void onBind(SRGLetterbox component, SRGLetterboxController letterboxController) {
        component.setListener(this);

        // Compares by identity and skips the setter when the component already holds this exact
        // controller instance.
        if (component.getLetterboxController() != letterboxController) {
            component.setLetterboxController(letterboxController);
        }

        // Only LetterboxFragment offers segment highlight callbacks, so other SRGLetterbox
        // components are bound without them.
        if (component instanceof LetterboxFragment) {
            LetterboxFragment fragment = (LetterboxFragment) component;
            fragment.setOnSegmentHighlightListener(this);
        }
    }

    @Override
    protected void onUnbind(SRGLetterbox component) {
        component.setListener(null);
        component.setLetterboxController(null);

        if (component instanceof LetterboxFragment) {
            LetterboxFragment fragment = (LetterboxFragment) component;
            fragment.setOnSegmentHighlightListener(null);
        }
    }

    @Override
    public void setControlsOverlayVisible(boolean visible, boolean animated) {
        // With no activity, or while in picture-in-picture, the request is dropped. A delayed hide
        // that fires after the component lost its activity therefore does nothing.
        FragmentActivity activity = getComponent().getActivity();
        if (activity == null) {
            return;
        }
        if (Compat.isInPictureInPictureMode(activity)) {
            return;
        }
        getComponent().setUserInterface(visible, animated);
    }

    @Override
    protected void onStateChanged(int state) {
        // State 1 hides the controls after a delay, states 0 and 2 show them at once, and any
        // other state leaves the overlay as it is. The facade's own handling runs after this.
        switch (state) {
            case 1:
                doHideControls();
                break;
            case 0:
            case 2:
                doShowControls();
                break;
            default:
                break;
        }
        super.onStateChanged(state);
    }

    @Override
    protected void onPlay(SRGLetterbox component, Urn urn, long position, boolean autoplay) {
        SRGLetterboxController.PlaybackSettings settings = getPlaybackSettings();
        // A position of -1 means there is no start position and is passed as null; a value such as
        // 30000 is passed unchanged.
        component.play(urn.toString(), position != -1 ? position : null, settings);
        // Remove floating overlay if a standalone player
        if (settings.isStandAlone() && getComponent() != null && getComponent().getView() != null) {
            View view = getComponent().getView().findViewById(R.id.srg_segment_view);
            if (view != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        doHideControls();
    }

    @Override
    protected void onPrepare(SRGLetterbox component, Urn urn, long position) {
        component.prepare(urn.toString(), position != -1 ? position : null, getPlaybackSettings());
        doShowControls();
    }

    private void doHideControls() {
        lazyControlsDispatcher.removeCallbacksAndMessages(null);
        // Hides with animation 1000 ms later. Any earlier pending hide is removed first, so only
        // the latest request fires.
        lazyControlsDispatcher.postDelayed(() -> setControlsOverlayVisible(false, true), 1000);
    }

    private void doShowControls() {
        // Cancelling first keeps a pending delayed hide from undoing this show.
        lazyControlsDispatcher.removeCallbacksAndMessages(null);
        setControlsOverlayVisible(true, false);
    }

    @Override
    protected void onPause(SRGLetterbox component) {
        component.pause();
    }

    @Override
    public void onFullScreenClick(@NonNull SRGLetterbox letterboxView, boolean isFullScreen) {
        if (getListener() != null) {
            getListener().onFullScreenChanged(isFullScreen);
        }
    }

    @Override
    public void onControlVisibilityChanged(int visibility) {
        // Reports the change to the facade listener and mirrors it through setControlVisibility
        // with 23: VISIBLE stays VISIBLE, and any other value becomes INVISIBLE.
        if (visibility == View.VISIBLE) {
            if (getListener() != null) {
                getListener().onControlsHidden();
            }
            setControlVisibility(23, View.VISIBLE);
        } else {
            if (getListener() != null) {
                getListener().onControlsDisplayed();
            }
            setControlVisibility(23, View.INVISIBLE);
        }
    }

    @Override
    public void onUserSegmentClick(@NonNull SRGLetterbox letterboxView) {
    }

    @Override
    public void onSegmentHighlighted(SRGLetterbox component, Segment segment) {
        // While no listener is attached nothing is recorded, so segmentInfo keeps its old value.
        if (getListener() != null) {
            MediaInfo previous = segmentInfo;
            this.segmentInfo = segment != null ? getMediaEntityConverter().toMediaInfo(segment) : null;
            getListener().onSegmentChanged(previous, segmentInfo);

            if (segment != null) {
                String blockingReason = segment.getBlockingReason();
                if (blockingReason != null) {
                    // The blocked media is the converted segment, or the facade's media info if
                    // the conversion returned null.
                    getListener().onBlocked(segmentInfo == null ? getMediaInfo() : segmentInfo, blockingReason);
                }
            }
        }
    }

    @Override
    public MediaInfo getSegmentInfo() {
        return segmentInfo;
    }

    @Override
    public void onMediaDisplayed(@NonNull SRGLetterbox letterboxView, @Nullable String playingUrn, @Nullable String line2) {
        //DON'T NEED
    }

    @Override
    public void onUserSelectedContinuousPlayback(@NonNull SRGLetterbox letterboxView) {
        //DON'T NEED
    }

    @Override
    public void onUserCanceledContinuousPlayback(@NonNull SRGLetterbox letterboxView) {
        //DON'T NEED
    }
}
