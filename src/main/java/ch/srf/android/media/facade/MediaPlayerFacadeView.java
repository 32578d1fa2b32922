package ch.srf.android.media.facade;

import android.content.Context;

import androidx.annotation.NonNull;

import ch.srf.android.core.util.Profiler;
import ch.srf.android.media.util.Urn;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxView;

/**
 * Player facade on a bare SRGLetterboxView, without the letterbox fragment and its controls: the
 * view shows the video of the facade's letterbox controller, which the facade drives directly.
 */
public class MediaPlayerFacadeView extends AbstractMediaPlayerFacade<SRGLetterboxView> {

	public MediaPlayerFacadeView(Context context, boolean shared, Profiler profilerPlayerStart) {
		super(context, shared, profilerPlayerStart);
	}

	@Override
	protected SRGLetterboxController onCreateLetterboxController(SRGLetterboxView component) {
		return component.getLetterboxController();
	}

	@Override
	protected void onBind(SRGLetterboxView component, SRGLetterboxController letterboxController) {
		// Set the controller only when it differs, so the view does not register twice.
		if (component.getLetterboxController() != letterboxController) {
			component.setLetterboxController(letterboxController);
		}
	}

	@Override
	protected void onUnbind(SRGLetterboxView component) {
		component.setLetterboxController(null);
	}

	@Override
	protected void onPause(SRGLetterboxView component) {
		getController().pause();
	}

	@Override
	protected void onPlay(SRGLetterboxView component, @NonNull Urn urn, long initialPosition, boolean autoPlay) {
		getController().play(urn.toString(), initialPosition != -1 ? initialPosition : null, getPlaybackSettings());
	}

	@Override
	protected void onPrepare(SRGLetterboxView component, @NonNull Urn urn, long initialPosition) {
		getController().prepare(urn.toString(), initialPosition != -1 ? initialPosition : null, getPlaybackSettings());
	}
}
