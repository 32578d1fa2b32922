package ch.srf.android.media.facade;

import android.view.View;

import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.media.entity.MediaInfo;
import ch.srf.android.media.util.Urn;

/**
 * Player facade for one media URN at a time. Component is the player type given to bind(Component)
 * and returned by getComponent(). AutoPlayFacade compares getState() against raw values and keeps
 * a player running on the same URN in state 5 or 1, so changing those values changes autoplay.
 * AutoPlayFacade resets the initial position to 0 after each stop.
 */
public interface MediaPlayerFacade<Component> extends ContextAware {

	/**
	 * Defines a new video URN to play.
	 *
	 * @param	mediaUrn the video URN.
	 */
	void setMediaUrn(Urn mediaUrn);

	/**
	 * Returns the currently playing video URN.
	 */
	Urn getMediaUrn();

	/**
	 * Prepares video for playing and returns a promise that is resolved when the video has been prepared.
	 *
	 * @return	a promise to play the video.
	 */
	Defer prepare();

	/**
	 * Prepares video for playing and returns a promise that is resolved when the video playing has started.
	 *
	 * @return	a promise to play the video.
	 */
	Defer play();

	/**
	 * Prepares video for playing and returns a promise that is resolved when the video playing has started.
	 *
	 * @param 	requestAudioFocus	If a new video is prepared, or the MediaPlayer is already prepared, specifies whether to request audio focus.
	 * @return	a promise to play the video.
	 */
	Defer play(boolean requestAudioFocus);

	/**
	 * Pauses video playing.
	 */
	void pause();

	/**
	 * Stops video playing and returns a promise that is resolved when the playing has been stopped.
	 *
	 * @return	a promise to stop the video.
	 */
	Defer stop();

	/**
	 * Defines the listener that is properly notified when the player state changed.
	 *
	 * @param	listener	the player listener instance.
	 */
	void setListener(Listener listener);

	/**
	 * Returns the currently defined player state listener.
	 */
	Listener getListener();

	/**
	 * Returns the bound player component.
	 */
	Component getComponent();

	/**
	 * Returns the media duration, in milliseconds.
	 */
    long getDuration();

	/**
	 * Returns the current playing position, in milliseconds.
	 */
    long getCurrentPosition();

	/**
	 * Returns the current playing information.
	 */
	MediaInfo getMediaInfo();

	/**
	 * Returns whether the player service is running.
	 */
	boolean isServiceRunning();

	/**
	 * Returns the current player state.
	 *
	 * @return	one of the player state values.
	 */
	int getState();

	/**
	 * Binds the player component.
	 *
	 * @param	component	A player instance.
	 */
	void bind(Component component);

	/**
	 * Unbinds the currently bound player component.
	 *
	 * @param	keepService	Whether to keep the player service in background.
	 */
	void unbind(boolean keepService);

	/**
	 * Defines the initial position for video playing.
	 *
	 * @param	position	the video position, in milliseconds, as a timestamp since the video start.
	 */
	void setInitialPosition(long position);

	/**
	 * Returns the initial position where video playing should start, in milliseconds.
	 */
	long getInitialPosition();

	/**
	 * Starts the player service and binds to it.
	 */
	void startService();

	/**
	 * Stops the player service.
	 *
	 * @param	force	specifies whether to force to close the service.
	 */
	void stopService(boolean force);

	/**
	 * Defines whether to handle touch events for the controls visibility.
	 *
	 * @param	visibility	whether to handle touch events.
	 */
	void setTouchVisibility(boolean visibility);

	/**
	 * Defines if only the current chapter will be played.
	 *
	 * @param 	playCurrentChapterOnly {@code true} to only play the current chapter.
	 */
	void setPlayCurrentChapterOnly(boolean playCurrentChapterOnly);

	/**
	 * Returns the 'play current chapter only' flag value.
	 */
	boolean isPlayCurrentChapterOnly();

	/**
	 * Defines the controls overlay visibility.
	 * @param overlaysVisible the controls overlay visibility.
	 * @param animated whether to animate the change.
	 */
	void setControlsOverlayVisible(boolean overlaysVisible, boolean animated);

	/**
	 * Binds a control view to a particular service action.
	 *
	 * @param action the action to bind to.
	 * @param control handling the service action.
	 */
	void bind(int action, View control);

	public interface ActionCallback {

		void onActionPerformed(int action);

	}

	public interface Listener {

		/**
		 * Invoked when media will be played.
		 *
		 * @param	mediaInfo the media.
		 */
		void onStarted(MediaInfo mediaInfo);

		/**
		 * Invoked when media has played till the end.
		 *
		 * @param	mediaInfo	the media.
		 */
		void onCompleted(MediaInfo mediaInfo);

		/**
		 * Notifies a request to play was blocked by server.
		 *
		 * @param	mediaInfo	the media.
		 * @param	reason	   the error reason.
		 */
		void onBlocked(MediaInfo mediaInfo, String reason);

		/**
		 * Notifies a request to play failed.
		 *
		 * @param	mediaInfo the media.
		 */
		void onError(MediaInfo mediaInfo);

		/**
		 * Notifies changes to the large screen flag value.
		 *
		 * @param	fullscreen	A flag defining whether if is in large screen view status.
		 */
		void onFullScreenChanged(boolean fullscreen);

		/**
		 * Notifies that casting status changed.
		 *
		 * @param 	connected indicates if casting was started or stopped.
		 */
		void onChromecastChanged(boolean connected);

        /**
		 * Notifies that the service was paused.
		 *
		 * @param mediaInfo the media that was paused.
		 */
		void onPaused(MediaInfo mediaInfo);

		/**
		 * Notifies that the service was stopped.
		 *
		 * @param mediaInfo the media that was stopped.
		 */
		void onStopped(MediaInfo mediaInfo);

		/**
		 * Takes no media argument; a listener that needs it reads getMediaInfo() from the facade.
		 */
		void onControlsDisplayed();

		void onControlsHidden();

		/**
		 * MediaInfo equality ignores urn and mediaType, so compare URNs directly to tell previous
		 * and next apart.
		 */
		void onSegmentChanged(final MediaInfo previous, final MediaInfo next);
	}

}
