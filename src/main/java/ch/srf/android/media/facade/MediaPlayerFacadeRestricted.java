package ch.srf.android.media.facade;

import android.content.Context;

import androidx.annotation.NonNull;

import ch.srf.android.media.util.Urn;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

import java.util.UUID;

/**
 * Facade without a player view, for the player of a given UUID: it reaches the letterbox
 * controller that the facade bound under the same UUID keeps in the repository, and can only
 * play, pause and stop what that controller has loaded (media buttons, media session).
 * <p>
 * It is built per command and does not stay registered on the controller or the player engine. Its
 * state is read from the controller: 1 while playing, 5 while loading, else the facade's own state.
 */
public class MediaPlayerFacadeRestricted extends AbstractMediaPlayerFacade<UUID> {

	public MediaPlayerFacadeRestricted(Context context, UUID uuid) {
		super(context, uuid);
		// The controller is registered with the same key as the facade of this UUID; the listener
		// that setting it registers is removed again, since this facade reads its state directly.
		SRGLetterboxController controller = getController();
		controller.unregisterListener(this);

		// The URN and position of what the controller has loaded, so play() resumes there instead
		// of seeking to the start. Set before bind, so nothing is paused or loaded here.
		if (controller.getUrn() != null) {
			setMediaUrn(Urn.parse(controller.getUrn()));
		}
		bind(uuid);
		Long position = controller.getMediaPosition();
		setInitialPosition(position != null ? position : -1);
	}

	@Override
	public int getState() {
		SRGLetterboxController controller = getController();
		if (controller.isPlaying()) {
			return 1;
		}
		if (controller.isLoading()) {
			return 5;
		}
		return super.getState();
	}

	/**
	 * This facade reaches the player through its letterbox controller only and does not listen to
	 * the player engine, so it leaves nothing registered behind.
	 */
	@Override
	public void onMediaPlayerConnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
	}

	@Override
	protected void onBind(UUID uuid, SRGLetterboxController controller) {
	}

	@Override
	protected SRGLetterboxController onCreateLetterboxController(UUID uuid) {
		// The repository controller of this UUID
		return null;
	}

	@Override
	protected void onPause(UUID uuid) {
		getController().pause();
	}

	@Override
	protected void onPlay(UUID uuid, @NonNull Urn urn, long initialPosition, boolean autoPlay) {
		getController().play(urn.toString(), initialPosition != -1 ? initialPosition : null, getPlaybackSettings());
	}

	@Override
	protected void onPrepare(UUID uuid, @NonNull Urn urn, long initialPosition) {
		getController().prepare(urn.toString(), initialPosition != -1 ? initialPosition : null, getPlaybackSettings());
	}

	@Override
	protected void onUnbind(UUID uuid) {
	}
}
