/*
 * A media player view that follows an SRGLetterboxController: while attached to a window it
 * registers as the controller's listener, binds to or unbinds from the media player when the
 * controller reports it, and shows or hides a loading child. The controller can be swapped at any
 * time; the old one is disconnected first and the new one is connected only while attached.
 * Spherical video surfaces are resumed on attach and paused on detach.
 */
package ch.srg.srgmediaplayer.fragment;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerView;

import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView;

public class SRGLetterboxView extends SRGMediaPlayerView implements SRGLetterboxController.Listener {

    @Nullable
    private SRGLetterboxController letterboxController;

    @Nullable
    private View loadingView;

    private int loadingId;

    private boolean attached;

    protected SRGLetterboxView() {
        super(null);
    }

    public void setLetterboxController(@Nullable SRGLetterboxController letterboxController) {
        // Unregisters from the old controller before replacing it, so it stops sending callbacks
        // to this view.
        if (this.letterboxController != null) {
            disconnectFromController();
        }

        this.letterboxController = letterboxController;

        // When detached, registration waits for onAttachedToWindow, so the listener is only
        // registered while the view is in a window.
        if (attached) {
            connectToController();
        }
        // Refreshes visibility right away, since a null controller counts as loading.
        updateLoadingIndicator();
    }

    /**
     * The id of the child to show while loading. Children added after this call are matched.
     */
    public void setLoadingId(int loadingId) {
        this.loadingId = loadingId;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The match happens only when a child is added, so a child already present before
        // setLoadingId was called is not picked up.
        if (child.getId() == loadingId) {
            loadingView = child;
            updateLoadingIndicator();
        }
    }

    @Override
    public void onViewRemoved(View child) {
        // Drops the reference so updateLoadingIndicator no longer changes a child that left the
        // layout.
        if (loadingView == child) {
            loadingView = null;
        }
        super.onViewRemoved(child);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        connectToController();

        // A SphericalGLSurfaceView needs its owner to call onResume and onPause; here they follow
        // window attachment.
        if (getVideoRenderingView() instanceof SphericalGLSurfaceView) {
            ((SphericalGLSurfaceView) getVideoRenderingView()).onResume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Unregisters so the controller stops sending callbacks to a view that is no longer shown.
        disconnectFromController();
        if (getVideoRenderingView() instanceof SphericalGLSurfaceView) {
            ((SphericalGLSurfaceView) getVideoRenderingView()).onPause();
        }
    }

    @Nullable
    public SRGLetterboxController getLetterboxController() {
        return letterboxController;
    }

    private void connectToController() {
        if (letterboxController != null) {
            letterboxController.registerListener(this);
            checkMultipleConnectionToController();
        }
    }

    /**
     * Runs only in debug mode; this view has just registered, so a count of 2 means a second
     * SRGLetterboxView listens to the same controller, and an error is logged.
     */
    private void checkMultipleConnectionToController() {
        if (letterboxController != null && isDebugMode()) {
            int playerViewCount = 0;

            for (Object listener : letterboxController.getListeners()) {
                if (listener instanceof SRGLetterboxView) {
                    playerViewCount++;
                }
            }

            if (playerViewCount > 1) {
                Log.e("SRGLetterboxView", "More than one view connected to " + letterboxController);
            }
        }
    }

    private void disconnectFromController() {
        if (letterboxController != null) {
            letterboxController.unregisterListener(this);
        }
    }

    /* Controller listener */

    @Override
    public void onMediaPlayerDisconnected(@NonNull SRGLetterboxController letterboxController, @NonNull SRGMediaPlayerController mediaPlayerController) {
        // Detaches the player's output from this view when the controller drops its media player.
        mediaPlayerController.unbindFromMediaPlayerView(this);
    }

    @Override
    public void onMediaPlayerConnected(@NonNull SRGLetterboxController letterboxController, @NonNull SRGMediaPlayerController mediaPlayerController) {
        // Attaches the newly connected media player's output to this view.
        mediaPlayerController.bindToMediaPlayerView(this);
    }

    @Override
    public void onLoadingStateChanged(@NonNull SRGLetterboxController letterboxController) {
        updateLoadingIndicator();
    }

    protected void updateLoadingIndicator() {
        if (loadingView != null) {
            // A missing controller is treated as loading, e.g. before setLetterboxController is
            // called the loading child stays VISIBLE; otherwise it is GONE unless the controller
            // reports isLoading.
            boolean isLoading = letterboxController == null || letterboxController.isLoading();
            loadingView.setVisibility(isLoading ? VISIBLE : GONE);
        }
    }

}
