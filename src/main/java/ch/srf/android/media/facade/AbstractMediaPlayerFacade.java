/*
 * Connects a host component supplied by a subclass to a Letterbox controller and its underlying
 * media player controller. Player and Letterbox callbacks become integer states, and
 * onStateChanged turns each state into control visibility, listener calls, the keep-screen-on flag
 * and completion of pending Defers. The usual call order is construct, bind the component and the
 * control views, set a URN, then prepare, play, pause or stop, and finally unbind. Subclasses load
 * and pause media through the abstract hooks. While playback is active, an inner thread posts
 * progress-bar updates to the main looper every 100 ms.
 */
package ch.srf.android.media.facade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.defer.DeferComposition;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.media.activity.command.OpenMediaPlayer;
import ch.srf.android.media.entity.MediaInfo;
import ch.srf.android.media.receiver.RemoteControlReceiver;
import ch.srf.android.media.util.Urn;
import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.dataProvider.integrationlayer.retromodel.Segment;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;
import ch.srg.srgmediaplayer.service.LetterboxUserInteractionManager;
import ch.srg.srgmediaplayer.service.SRGLetterboxNotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Listens to both the Letterbox controller and the media player controller it connects. Component
 * is the host type that the subclass receives in every abstract hook.
 */
public abstract class AbstractMediaPlayerFacade<Component> implements MediaPlayerFacade<Component>, SRGMediaPlayerController.Listener, SRGLetterboxController.Listener {

	/**
	 * Every instance built with shared=true receives this UUID. It is created on the first shared
	 * construction. setSrgLetterboxController clears it when a facade whose uuidHash matches
	 * releases its controller, so the next shared facade gets a fresh UUID.
	 */
	private static UUID sharedUuid;
	/**
	 * Pool of UUIDs from facades unbound with active=false that are not the shared UUID. The
	 * non-shared constructor takes the first entry, and bind removes the facade's own UUID again.
	 */
	private static List<UUID> unboundUuids = new ArrayList<>();

	private Urn urn;
	/**
	 * -1 means no requested start position. play seeks to this value and then resets it to -1
	 * whenever the URN is valid.
	 */
	private long initialPosition = -1;
	private Component component;
	/**
	 * Bound views keyed by action code. Codes 1, 2, 3 and 5 get click listeners, 4 and 23 are cast
	 * to ProgressBar, 21 is the placeholder and 24 is the thumbnail.
	 */
	private Map<Integer, View> controls;
	private Context context;

	/**
	 * Starts at a value no state uses, so the initial onStateChanged(-2) from onConstruct is never
	 * skipped by the equality check.
	 */
	private int state = Integer.MIN_VALUE;
	private boolean touchVisibility = true;
	/**
	 * Key for the controller repository lookup in getController, and the value compared against
	 * the shared UUID's hash when a controller is released.
	 */
	private int uuidHash = -1;
	/**
	 * -1 matches no View constant, so the first setViewVisibility call always runs its animation.
	 */
	private int viewVisibility = -1;

	private SRGLetterboxController srgLetterboxController;
	private SRGMediaPlayerController srgMediaPlayerController;
	private UUID uuid;

	private Listener listener;
	private ActionCallback actionCallback;
	private MediaPlayerAnimator animator;
	private Dispatcher dispatcher;
	private MediaEntityConverter mediaEntityConverter;

	/**
	 * True only while registerListener runs, so any onMediaCompositionLoaded delivered during
	 * registration is dropped.
	 */
	private boolean ignoreMediaComposition = false;

	private MediaInfo mediaInfo;
	/**
	 * prepare, play and stop each add a Defer tagged with the state they expect, and
	 * onStateChanged passes every new state to done.
	 */
	private DeferComposition deferredComposition = new DeferComposition();

	/** Play only the current chapter */
	private boolean playCurrentChapterOnly;

	/**
	 * Started on PREPARING or WILL_SEEK events and stopped on the first rendered frame, with the
	 * media id and title as arguments.
	 */
	private Profiler profilerMediaLoad = new Profiler("Profiler/MediaPlayerFacade").msg("media playback started\t{0}\t{1}");
	/**
	 * Optional profiler passed in by the caller; onProfilingStop stops it once and then drops it.
	 */
	private Profiler profilerPlayerStart;

	/**
	 * Uses the given UUID directly, so profilerPlayerStart stays null.
	 */
	AbstractMediaPlayerFacade(Context context, UUID uuid) {
		onConstruct(context, uuid);
	}

	/**
	 * Shared facades all use the static sharedUuid; non-shared ones reuse a pooled UUID or
	 * generate a new one.
	 */
	public AbstractMediaPlayerFacade(Context context, boolean shared, Profiler profilerPlayerStart) {
		UUID constructUuid;
		if (shared) {
			if (sharedUuid == null) {
				sharedUuid = UUID.randomUUID();
			}
			constructUuid = sharedUuid;
		} else {
			// Reuse the UUID of a previously unbound facade if there is one
			constructUuid = unboundUuids.size() > 0 ? unboundUuids.remove(0) : UUID.randomUUID();
		}
		// onConstruct already moves the facade to state -2, before profilerPlayerStart is
		// assigned.
		onConstruct(context, constructUuid);
		this.profilerPlayerStart = profilerPlayerStart;
	}

	protected abstract void onBind(Component component, SRGLetterboxController controller);

	protected abstract SRGLetterboxController onCreateLetterboxController(Component component);

	protected abstract void onPause(Component component);

	protected abstract void onPlay(Component component, Urn urn, long initialPosition, boolean autoPlay);

	protected abstract void onPrepare(Component component, Urn urn, long initialPosition);

	protected abstract void onUnbind(Component component);

	/**
	 * Stand-alone playback mirrors the play-current-chapter-only flag.
	 */
	SRGLetterboxController.PlaybackSettings getPlaybackSettings() {
		SRGLetterboxController.PlaybackSettings settings = new SRGLetterboxController.PlaybackSettings();
		settings.setStandAlone(isPlayCurrentChapterOnly());
		return settings;
	}

	/**
	 * This method can overwritten with super call;
	 * </p>
	 * It is an entry point to respond to a user action immediately.
	 * Do not overwrite it with just a return statement;
	 *
	 * @param action the action of the control that was clicked
	 */
	protected void onActionPerformed(int action) {

		if (LogHelper.isEnabled(LogHelper.DEBUG)) {
			LogHelper.log(this, LogHelper.DEBUG, "perform action: {0} ", action);
		}
		// Actions 1 and 3 play, 2 pauses and 5 opens the player activity for the current URN. Any
		// other action only reaches the callback, which always runs after the built-in handling.
		switch (action) {
			case 1:
			case 3:
				play();
				break;
			case 2:
				pause();
				break;
			case 5:
				new OpenMediaPlayer(urn, true).refer(new Referrer(this)).rightToLeft().launch(getContext());
				break;
		}

		if (getActionCallback() != null) {
			getActionCallback().onActionPerformed(action);
		}
	}

	/**
	 * Applies only to non-audio media. States 5 and 1 set the flag, and 3, 2 and 0 clear it.
	 * States -2, -1, 4 and 6 leave it unchanged.
	 */
	private void setKeepScreenOn() {
		if(getMediaUrn() != null && !getMediaUrn().isAudio()){
			if (5 == state || 1 == state) {
				ContextUtil.setKeepScreenOn(getContext(), true);
			} else if (3 == state || 2 == state || 0 == state) {
				ContextUtil.setKeepScreenOn(getContext(), false);
			}
		}
	}

	/**
	 * A repeated state returns early, so listener callbacks fire once per transition. The
	 * placeholder is bound before the new state is stored.
	 */
	protected void onStateChanged(int state) {

		if (this.state == state) {
			return;
		}
		if (LogHelper.isEnabled(LogHelper.DEBUG)) {
			LogHelper.log(this, LogHelper.DEBUG, "state changed - from state: {0}, to state: {1}", getState(), state);
		}

		bindPlaceholderStateDepending(state);

		this.state = state;
		switch (state) {
			// State 0 notifies onStopped and then falls through to share the layout of -2, -1 and
			// 3.
			case 0:
				if (mediaInfo != null && getListener() != null) {
					getListener().onStopped(mediaInfo);
				}
				// fall through
			case -2:
				// We use same behavior as when the player was unbound
			case -1:
			case 3:
				setControlVisibility(2, View.GONE);
				// Control 1 stays hidden when control 3 is bound, so only one play button is
				// shown.
				setControlVisibility(1, controls.get(3) != null ? View.GONE : View.VISIBLE);
				setControlVisibility(3, View.VISIBLE);
				setControlVisibility(4, View.INVISIBLE);
				setControlVisibility(23, View.INVISIBLE);
				setControlVisibility(5, View.VISIBLE);
				setViewVisibility(View.GONE);
				// Cancelling the dispatcher stops progress updates. It is recreated on the next
				// state 5.
				if (dispatcher != null) {
					dispatcher.cancel();
					dispatcher = null;
				}
				// Error state 3 uses the same idle layout and additionally notifies onError.
				if (3 == state && getListener() != null) {
					getListener().onError(mediaInfo);
				}
				break;

			case 1:
				setControlVisibility(2, View.VISIBLE);
				setControlVisibility(1, View.GONE);
				setControlVisibility(3, View.GONE);
				setControlVisibility(4, View.VISIBLE);
				setControlVisibility(5, View.VISIBLE);
				if (mediaInfo != null && getListener() != null) {
					getListener().onStarted(mediaInfo);
				}
				setViewVisibility(View.VISIBLE);
				break;

			case 2:
				setControlVisibility(2, View.GONE);
				setControlVisibility(3, View.GONE);
				setControlVisibility(1, View.VISIBLE);
				setControlVisibility(23, View.INVISIBLE);
				setControlVisibility(5, View.VISIBLE);
				if (mediaInfo != null && getListener() != null) {
					getListener().onPaused(mediaInfo);
				}
				if (dispatcher != null) {
					dispatcher.cancel();
					dispatcher = null;
				}
				break;

			// Only starts the progress thread. The UiUpdate it posts later promotes state 5 to 1
			// once both position and buffer are above zero.
			case 5:
				if (dispatcher == null) {
					dispatcher = new Dispatcher(srgMediaPlayerController);
				}
				break;

			default:
				break;
		}

		// Runs after this.state is stored, because setKeepScreenOn reads the field rather than the
		// parameter.
		setKeepScreenOn();

		// Lets Defers waiting for this state number complete.
		deferredComposition.done(state);
	}

	/**
	 * In error state 3 the animator's slot 21 is bound to the thumbnail, otherwise to the
	 * placeholder. Nothing happens unless a thumbnail (24) is bound.
	 */
	private void bindPlaceholderStateDepending(int state){
		final View thumbnail = controls.get(24);
		if (thumbnail == null) {
			return;
		}
		final View placeholder = controls.get(21);

		if (state == 3) {
			animator.bind(21, thumbnail);
		}else {
			animator.bind(21, placeholder);
		}
	}

	protected MediaInfo toMediaInfo(@NonNull MediaComposition mediaComposition) {
		return mediaEntityConverter.toMediaInfo(mediaComposition);
	}

	protected void onProfilingStart() {
		profilerMediaLoad.start();
	}

	/**
	 * The analytics name is the episode title, else the show title, else empty. Nothing is
	 * recorded without a composition.
	 */
	protected void onProfilingStop(String mediaId, @Nullable MediaComposition mediaComposition) {
		if(mediaComposition == null) {
			return;
		}
		String analyticsName = mediaComposition.getEpisode() != null ? mediaComposition.getEpisode().getTitle() //
				: (mediaComposition.getShow() != null ? mediaComposition.getShow().getTitle() : "");
		profilerMediaLoad.args(mediaId, analyticsName).stop();
		if(profilerPlayerStart != null) {
			profilerPlayerStart.args(mediaId, analyticsName).stop();
			profilerPlayerStart = null;
		}
	}

	/**
	 * Requested visibility is overridden to INVISIBLE for progress bars 4 and 23 on live media.
	 * The view is touched only when its visibility actually differs.
	 */
	void setControlVisibility(int action, int visibility) {
		// Live medias are always playing. Do not display media progress bars
		if ((action == 4 || action == 23) //
				&& mediaInfo != null && mediaInfo.isLive()) {
			visibility = View.INVISIBLE;
		}
		View control = controls.get(action);
		if (control != null && control.getVisibility() != visibility) {
			control.setVisibility(visibility);
		}
	}

	/**
	 * Skipped when touch visibility is off, no component is bound, or the value is unchanged. GONE
	 * triggers doFadeIn and VISIBLE triggers doFadeOut; other values are only recorded.
	 */
	void setViewVisibility(int visibility) {
		if (isTouchVisibility() && (component != null) && (viewVisibility != visibility)) {
			if (LogHelper.isEnabled(LogHelper.DEBUG)) {
				LogHelper.log(this, LogHelper.DEBUG, "set view visibility: {0}", visibility);
			}

			viewVisibility = visibility;
			switch (visibility) {
				case View.GONE:
					animator.doFadeIn();
					break;
				case View.VISIBLE:
					animator.doFadeOut();
					break;
				default:
					break;
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	protected void onConstruct(Context context, UUID uuid) {
		controls = new HashMap<>();

		animator = new MediaPlayerAnimatorDefault();
		mediaEntityConverter = new MediaEntityConverter();

		this.uuid = uuid;
		uuidHash = uuid.hashCode();

		setContext(context);
		onStateChanged(-2);
	}

	/**
	 * Returns 0 when the URN is the loaded main chapter, a segment's mark-in when it is one of
	 * that chapter's segments, 0 when it equals the controller's URN, and -1 otherwise. For
	 * example, a segment with mark-in 30000 returns 30000. Any value other than -1 lets play seek
	 * within the current stream instead of loading.
	 */
	long getStartPositionInCurrentStream(Urn urn) {
		MediaComposition mediaComposition = getController().getMediaComposition();
		if (mediaComposition != null) {
			Chapter chapter = mediaComposition.findMainChapter();
			if (urn.isEquals(chapter.getUrn())) {
				return 0;
			} else if (chapter.getSegmentList() != null) {
				for (Segment segment : chapter.getSegmentList()) {
					if (urn.isEquals(segment.getUrn())) {
						return segment.getMarkIn();
					}
				}
			}
		}
		return urn.isEquals(getController().getUrn()) ? 0 : -1;
	}

	public boolean isTouchVisibility() {
		return touchVisibility;
	}

	@Override
	public void setTouchVisibility(boolean enabled) {
		touchVisibility = enabled;
	}

	@Override
	public void setControlsOverlayVisible(boolean visible, boolean fadeIn) {
		// Always throws; overlay controls are not handled here.
		throw new UnsupportedOperationException("Default support removed. Controls are only " +
				"provided by the SRGLetterbox fragment and so by the according " +
				"MediaPlayerFacadeFragment");
	}

	@Override
	public Component getComponent() {
		return component;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	public MediaEntityConverter getMediaEntityConverter() {
		return mediaEntityConverter;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setMediaUrn(Urn urn) {
		if (LogHelper.isEnabled(LogHelper.DEBUG)) {
			LogHelper.log(this, LogHelper.DEBUG, "set media - new: {0}, old: {1}", urn, this.urn);
		}

		this.urn = urn;
		if (component != null) {
			onBind(component, getController());
		}
		pause();
	}

	@Override
	public Urn getMediaUrn() {
		return urn;
	}

	@Override
	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	@Override
	public long getDuration() {
		return srgMediaPlayerController != null ? srgLetterboxController.getMediaDuration() : -1;
	}

	@Override
	public long getCurrentPosition() {
		// An unknown position or a missing player controller is reported as -1.
		Long position = srgMediaPlayerController != null ? srgMediaPlayerController.getMediaPosition() : null;
		return position != null ? position : -1;
	}

	@Nullable
	public MediaSessionCompat getMediaSession() {
        // Prefers the player controller's session and falls back to the Letterbox controller's,
        // which getController creates if needed.
        MediaSessionCompat mediaSessionCompat = srgMediaPlayerController != null ? srgMediaPlayerController.getMediaSession() : null;
        return mediaSessionCompat == null ? getController().getMediaSession() : mediaSessionCompat;
    }

	@Override
	public long getInitialPosition() {
		return initialPosition;
	}

	@Override
	public void setInitialPosition(long initialPosition) {
		this.initialPosition = initialPosition;
	}

	@Override
	public MediaPlayerFacade.Listener getListener() {
		return listener;
	}

	@Override
	public void setListener(MediaPlayerFacade.Listener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isPlayCurrentChapterOnly() {
		return playCurrentChapterOnly;
	}

	@Override
	public void setPlayCurrentChapterOnly(boolean playCurrentChapterOnly) {
		this.playCurrentChapterOnly = playCurrentChapterOnly;
	}

	@Override
	public final Defer prepare() {
		if (component == null || urn == null || !urn.isValid()) {
			return null;
		}

		onPrepare(component, urn, initialPosition);

		return deferredComposition.add(6);
	}

	@Override
	public final Defer play() {
		return play(false);
	}

	@Override
	public final Defer play(boolean commitChanges) {
		if (component == null) {
			return null;
		}

		if (-2 == getState()) {
			bind(component);
		}

		Urn urn = getMediaUrn();
		int state = 3;
		if (urn != null && urn.isValid()) {

			// -1 means the URN is not part of the loaded stream, so the subclass must load it.
			long startPosition = getStartPositionInCurrentStream(urn);
			if (startPosition != -1) {
				try {
					if (initialPosition != -1) {
						// With no known position the delta stays at Long.MAX_VALUE, which forces
						// the seek.
						long delta = + Long.MAX_VALUE;
						if(getController().getMediaPosition() != null) {
							delta = (getController().getMediaPosition() - initialPosition);
						}
						// Seek only if the current position is more than 2.5 seconds away from the initial position
						if (delta < -2500 || delta > 2500) {
							getController().seekTo(initialPosition);
						}
					} else {
						// Go back to live if seek to zero is desired and stream type is live
						if (startPosition == 0 && getController().isLive()) {
							getController().goBackToLive();
						}
						else {
							getController().seekTo(startPosition);
						}
					}
					getController().play();
					onStateChanged(1);
					state = 1;

				} catch (Exception e) {
					LogHelper.log(this, LogHelper.ERROR, "play urn", e);
					onStateChanged(3);
				}
			} else {
				// A new URN is loaded by the subclass hook with the loading animation. State 4 is
				// reported now, while the Defer waits for 1.
				onPlay(component, urn, initialPosition, commitChanges);
				animator.doLoading();
				onStateChanged(4);
				state = 1;
			}

			// The requested position is consumed here, so a later play does not seek to it again.
			setInitialPosition(-1);
		}

		return deferredComposition.add(state);
	}

	@Override
	public void pause() {
		if (component != null) {
			onPause(component);
		}
		if (dispatcher != null) {
			dispatcher.cancel();
			dispatcher = null;
		}
		onStateChanged(4);
	}

	@Override
	public Defer stop() {

		// Store current position to restore it later
		if( isMediaSessionActive() ){
			setInitialPosition(getCurrentPosition());
		}
		pause();

		Functions.uncheckedException(() -> {
			getController().stopMedia();
		}, "disconnect media");

		return deferredComposition.add(0);
	}

	@Override
	public boolean isServiceRunning() {
		return ContextUtil.isServiceRunning(getContext(), SRGLetterboxNotificationService.class);
	}

	@Override
	public void startService() {
		if (getContext() instanceof Activity) {
			if (getController().getMediaPlayerController() == null) {
				LogHelper.log(this, LogHelper.WARN, "Cannot start service for URN '{0}'. " +
						"No media player controller available.", getController().getUrn());
				return;
			}
			Activity activity = (Activity) getContext();
			RemoteControlReceiver.attachToExistingMediaSession(activity, getMediaSession());

			SRGLetterboxDependencies letterboxDependencies = SRGLetterboxDependencies.getInstance();
			PendingIntent defaultIntent = PendingIntent.getActivity(activity, 0, activity.getIntent(),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			letterboxDependencies.getServiceDataProvider().setDefaultNotificationPendingIntent(defaultIntent);

			// Report a main controller change from no controller to the current one
			LetterboxUserInteractionManager manager = letterboxDependencies.getLetterboxComponent()
					.getLetterboxUserInteractionManager();
			manager.onLetterboxMainControllerChange(null, getController());
			manager.startNotificationService();
		}
	}

	@Override
	public void stopService(boolean finishActivity) {
		if (getContext() instanceof Activity) {
			if (ContextUtil.isServiceRunning(getContext(), SRGLetterboxNotificationService.class)) {
				Activity activity = (Activity) getContext();
				LetterboxUserInteractionManager manager = SRGLetterboxDependencies.getInstance()
						.getLetterboxComponent()
						.getLetterboxUserInteractionManager();
				manager.setShowNotificationWhenLastUIRemoved(false);
				manager.stopNotificationService();
				RemoteControlReceiver.detachFromExistingMediaSession();
			}
		}
	}

	public ActionCallback getActionCallback() {
		return actionCallback;
	}

	@Override
	public void bind(int action, View control) {
		if (LogHelper.isEnabled(LogHelper.DEBUG)) {
			LogHelper.log(this, LogHelper.DEBUG, "onBind control - action: {0}, control: {1}", action, control);
		}

		if (control == null) {
			controls.remove(action);

		} else {
			controls.put(action, control);
		}

		animator.bind(action, control);

		if (control == null) {
			return;
		}

		switch (action) {
			case 1:
			case 2:
			case 3:
			case 5:
				control.setOnClickListener(v -> onActionPerformed(action));
				break;
			case 4:
				setControlVisibility(4, View.INVISIBLE);
				break;
			case 23:
				setControlVisibility(23, View.INVISIBLE);
				break;
			case 24:
				setControlVisibility(24, View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	public void bind(@NonNull Component component) {
		RemoteControlReceiver.setCurrentUUID(uuid);
		this.component = component;
		if (urn != null && urn.isValid()) {
			onBind(this.component, getController());
			onStateChanged(-1);
		}

		unboundUuids.remove(uuid);
	}

	@Override
	public void unbind(boolean active) {
		RemoteControlReceiver.setCurrentUUID(null);
		stop();

		mediaInfo = null;
		if (component != null) {
			onUnbind(component);
		}

		if( active ) {
			setSrgLetterboxController(null);
		} else if(srgLetterboxController != null) {
			srgLetterboxController.unregisterListener(this);
		}
		setSrgMediaPlayerController(null);

		if( !active && uuid != null && !uuid.equals(sharedUuid) ) {
			unboundUuids.add(uuid);
		}

		onStateChanged(-2);
	}

	@Override
	public void onLetterboxControllerReleased(@NonNull SRGLetterboxController srgLetterboxController) {

	}

	@Override
	public void onLiveMediaCompleted(@NonNull SRGLetterboxController controller, String mediaId) {

	}

	@Override
	public void onLoadingStateChanged(@NonNull SRGLetterboxController controller) {

	}

	@Override
	public void onMediaCompositionLoaded(@NonNull SRGLetterboxController controller, @NonNull MediaComposition mediaComposition) {
		if(ignoreMediaComposition) {
			return;
		}

		mediaInfo = toMediaInfo(mediaComposition);

		if (getListener() != null) {
			Chapter mainChapter = mediaComposition.findMainChapter();
			if (mainChapter.getBlockReason() != null) {
				if (getMediaUrn() == null || getMediaUrn().isEquals(mainChapter.getUrn())) {
					getListener().onBlocked(mediaInfo, mainChapter.getBlockReason());
				}
			}

		}
	}

	@Override
	public void onMediaLoadFailed(@NonNull SRGLetterboxController controller, SRGMediaPlayerException error) {
		onStateChanged(3);
	}

	@Override
	public void onMediaPlayerConnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
		setSrgMediaPlayerController(mediaPlayerController);
	}

	@Override
	public void onMediaPlayerDisconnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
		setSrgMediaPlayerController(null);
	}

	@Override
	public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String mediaId, @Nullable MediaComposition mediaComposition) {
		LogHelper.log(this, LogHelper.VERBOSE, "media composition", mediaComposition);
		if (SRGMediaPlayerController.State.PREPARING.equals(event.state) || SRGMediaPlayerController.Event.Type.WILL_SEEK.equals(event.type)) {
			onProfilingStart();
		}
		else if (SRGMediaPlayerController.Event.Type.FIRST_FRAME_RENDERED.equals(event.type)
				|| SRGMediaPlayerController.Event.Type.PLAYBACK_ACTUALLY_STARTED.equals(event.type)) {
			onProfilingStop(mediaId, mediaComposition);
		}

	}

	@Override
	public void onMediaPlayerEvent(SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event) {

		if (LogHelper.isEnabled(LogHelper.DEBUG)) {
			LogHelper.log(this, LogHelper.DEBUG, "media player event - event: {0}", event);
		}

		switch (event.type) {
			case WILL_SEEK:
				if (isMediaSessionActive()) {
					setInitialPosition(getCurrentPosition());
				}
				break;

			case MEDIA_READY_TO_PLAY:
				onStateChanged(6);
				break;

			case MEDIA_STOPPED:
				onStateChanged(0);
				break;

			case MEDIA_COMPLETED:
				setInitialPosition(-1);
				onStateChanged(0);
				if (getListener() != null) {
					getListener().onCompleted(mediaInfo);
				}
				break;

			case FATAL_ERROR:
				if (isMediaSessionActive()) {
					setInitialPosition(getCurrentPosition());
				}
				onStateChanged(3);
				break;

			case STATE_CHANGE:
			case PLAYING_STATE_CHANGE:
				if (!mediaPlayerController.isPlaying() //
						&& mediaPlayerController.getState() != SRGMediaPlayerController.State.PREPARING //
						&& mediaPlayerController.getState() != SRGMediaPlayerController.State.BUFFERING) {
					if (mediaPlayerController.getState() != SRGMediaPlayerController.State.RELEASED) {
						onStateChanged(0);
					}
				} else {
					onStateChanged(5);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Return the current SRGLetterboxController, creating one if necessary.
	 * <p>
	 * Should be called after Component is set (with bind)
	 *
	 * @return the SRGLetterboxController instance created with onCreateLetterboxController or taken from the repository
	 */
	@NonNull
	SRGLetterboxController getController() {

		if (srgLetterboxController == null) {

			SRGLetterboxController letterboxController = null;
			if(component != null) {
				letterboxController = onCreateLetterboxController(component);
			}
			setSrgLetterboxController(letterboxController == null
					? SRGLetterboxDependencies.getInstance().getSrgLetterboxControllerRepository().getOrCreateController(uuidHash)
					: letterboxController);
		}
		return srgLetterboxController;
	}

	private void setSrgLetterboxController(SRGLetterboxController newController) {

		if( srgLetterboxController != null && srgLetterboxController == newController ) {
			srgLetterboxController.unregisterListener(this);
			ignoreMediaComposition = true;
			try {
				srgLetterboxController.registerListener(this);
			} finally {
				ignoreMediaComposition = false;
			}
			return;
		}

		if( srgLetterboxController != null) {
			srgLetterboxController.unregisterListener(this);

			Functions.uncheckedException(() -> {
				srgLetterboxController.release();
			}, "catched error for issue: https://issues.example/media-library/41");
			// Compares hashes rather than UUIDs to decide whether this facade held the shared
			// UUID.
			if( sharedUuid != null && uuidHash == sharedUuid.hashCode() ) {
				sharedUuid = null;
			}
			srgLetterboxController = null;
		}

		srgLetterboxController = newController;

		if (srgLetterboxController != null) {
			srgLetterboxController.setAsMainController();
			ignoreMediaComposition = true;
			try {
				srgLetterboxController.registerListener(this);
			} finally {
				ignoreMediaComposition = false;
			}
		}
	}

	private void setSrgMediaPlayerController(SRGMediaPlayerController newController) {

		if( srgMediaPlayerController != null && srgMediaPlayerController == newController ) {
			srgMediaPlayerController.unregisterEventListener(this);
			srgMediaPlayerController.registerEventListener(this);
			return;
		}

		if (srgMediaPlayerController != null) {

			srgMediaPlayerController = Functions.uncheckedException(() -> {

				srgMediaPlayerController.unregisterEventListener(AbstractMediaPlayerFacade.this);

				if (srgMediaPlayerController.getMediaPlayerView() != null) {
					srgMediaPlayerController.unbindFromMediaPlayerView(srgMediaPlayerController.getMediaPlayerView());
				}

				if( !srgMediaPlayerController.isReleased() ) {
					srgMediaPlayerController.release();
				}

				return null;
			}, "release old controller");
		}

		srgMediaPlayerController = newController;

		if (srgMediaPlayerController != null) {
			srgMediaPlayerController.registerEventListener(this);
		}
	}

	/**
	 * False when no session exists at all.
	 */
	private boolean isMediaSessionActive() {
		MediaSessionCompat mediaSessionCompat = getMediaSession();
		return mediaSessionCompat != null && mediaSessionCompat.isActive();
	}

	/**
	 * Started by its own constructor. It sleeps 100 ms per cycle and posts a UiUpdate to the main
	 * looper until cancelled or the controller is null. cancelled is volatile because cancel is
	 * called from the main thread.
	 */
	class Dispatcher extends Thread {

		volatile boolean cancelled;

		boolean paused;

		SRGMediaPlayerController controller;

		Handler handler;

		public Dispatcher(SRGMediaPlayerController controller) {

			super();

			this.controller = controller;
			this.handler = new Handler(Looper.getMainLooper());

			start();
		}

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {

			while (!cancelled && controller != null) {

				Functions.sleep(100);

				if (controller != null && !paused) {

					if (!cancelled) {
						handler.post(new UiUpdate(controller));

					} else {
						// When cancel arrives during the sleep, updates already queued on this
						// dispatcher's handler are removed.
						handler.removeCallbacksAndMessages(null);
					}
				}
			}

			if (LogHelper.isEnabled(LogHelper.DEBUG)) {
				LogHelper.log(this, LogHelper.DEBUG, "dispatcher cancelled");
			}
		}

	}

	/**
	 * Reads values in the constructor on the dispatcher thread and applies them in run on the main
	 * thread. Secondary progress is buffered time: duration 600000 at 25 percent gives 150000. An
	 * inactive session cancels the update, so run does nothing.
	 */
	class UiUpdate implements Runnable {

		boolean cancelled = false;

		boolean stateChanged = false;

		long primary;

		long secondary;

		long duration;

		UiUpdate(SRGMediaPlayerController controller) {

			if (isMediaSessionActive()) {
				long percentage = controller.getBufferPercentage();
				long position = controller.getMediaPosition();
				long duration = controller.getMediaDuration();

				this.primary = position;
				this.secondary = duration * percentage / 100;
				this.duration = duration;
				// Set when both position and buffer are above zero; run then promotes state 5 to
				// 1. For example, position 2000 with 10 percent buffered moves 5 to 1.
				this.stateChanged = position > 0 && percentage > 0;

			} else {
				cancelled = true;
			}
		}

		@Override
		public void run() {

			if (cancelled) {
				return;
			}

			ProgressBar progress = (ProgressBar) controls.get(4);
			if (progress != null) {
				// ProgressBar takes int values, so the long milliseconds are cast.
				progress.setMax((int) duration);
				progress.setProgress((int) primary);
				progress.setSecondaryProgress((int) secondary);
			}

			ProgressBar buffer = (ProgressBar) controls.get(23);
			if (buffer != null) {
				buffer.setMax((int) duration);
				buffer.setProgress((int) primary);
				buffer.setSecondaryProgress((int) secondary);
			}

			if (stateChanged && 5 == getState()) {
				onStateChanged(1);
			}
		}

	}

}
