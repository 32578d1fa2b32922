package ch.srf.android.media.controller;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.media.entity.MediaInfo;
import ch.srf.android.media.util.Urn;
import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.dataProvider.integrationlayer.retromodel.Resource;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

/**
 * Plays a media on a Cast device through the Cast framework. The receiver application (see
 * CastOptionsProvider) loads the media by its URN, which is the content id.
 * <p>
 * connect() listens to the Cast sessions: as soon as a session is connected the media is loaded
 * at the start position, and remote progress and state are passed on to the listener. When the
 * session ends, the remote media finishes or disconnect() is called, the controller stops
 * listening and the session is ended.
 */
public class CastRemoteController extends RemoteController {

	private static final long serialVersionUID = 1L;

	/** Interval of remote progress updates, in milliseconds. */
	private static final long PROGRESS_INTERVAL = 1000;

	private transient CastSession castSession;
	private transient RemoteMediaClient remoteMediaClient;
	private transient SessionListener sessionListener;
	private transient StatusCallback statusCallback;
	private transient RemoteMediaClient.ProgressListener progressListener;

	private boolean listening;
	private boolean finished;

	public CastRemoteController(Context context, MediaInfo mediaInfo, long startPosition, boolean seekAllowed) {
		super(context, mediaInfo, startPosition, seekAllowed);
	}

	@Override
	public void connect() {
		CastContext castContext = getCastContext();
		if (castContext == null) {
			LogHelper.log(this, LogHelper.WARN, "no cast framework - cannot connect");
			return;
		}
		SessionManager sessionManager = castContext.getSessionManager();
		if (!listening) {
			sessionListener = new SessionListener();
			sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
			listening = true;
		}
		// A session connected before this call (or the one just started) plays the media at once.
		CastSession session = sessionManager.getCurrentCastSession();
		if (session != null && session.isConnected() && remoteMediaClient == null) {
			castSession = session;
			loadMedia();
		}
	}

	@Override
	public void disconnect() {
		if (!listening) {
			return;
		}
		listening = false;
		lastKnownPosition = getCurrentPosition();
		detachRemoteMediaClient();
		CastContext castContext = getCastContext();
		if (castContext != null) {
			SessionManager sessionManager = castContext.getSessionManager();
			sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
			if (castSession != null && castSession.isConnected()) {
				sessionManager.endCurrentSession(true);
			}
		}
		sessionListener = null;
		castSession = null;
		fireOnStateChanged();
	}

	@Override
	public boolean isConnected() {
		return listening && castSession != null && castSession.isConnected();
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isPlaying() {
		return remoteMediaClient != null && (remoteMediaClient.isPlaying() || remoteMediaClient.isBuffering());
	}

	@Override
	public void play() {
		if (remoteMediaClient != null) {
			remoteMediaClient.play();
		}
	}

	@Override
	public void pause() {
		if (remoteMediaClient != null) {
			remoteMediaClient.pause();
		}
	}

	@Override
	public Defer<Boolean> seek(long position) {
		Defer<Boolean> defer = new Defer<>();
		if (remoteMediaClient == null) {
			defer.done(false);
			return defer;
		}
		lastKnownPosition = position;
		remoteMediaClient.seek(position).setResultCallback(result -> defer.done(result.getStatus().isSuccess()));
		return defer;
	}

	@Override
	public String getDeviceName() {
		if (castSession != null && castSession.getCastDevice() != null) {
			return castSession.getCastDevice().getFriendlyName();
		}
		return "";
	}

	@Override
	public long getDuration() {
		if (remoteMediaClient != null && remoteMediaClient.getStreamDuration() > 0) {
			return remoteMediaClient.getStreamDuration();
		}
		return super.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		if (remoteMediaClient != null && remoteMediaClient.hasMediaSession()) {
			return remoteMediaClient.getApproximateStreamPosition();
		}
		return super.getCurrentPosition();
	}

	/**
	 * Called when a Cast session is starting, before the media is loaded.
	 */
	public void chromecastSessionStarting() {
	}

	/**
	 * Takes the media composition from the media info, or from the main player when the media is
	 * a segment, and loads the media on the device.
	 */
	protected void loadMedia() {
		Object originalModel = mediaInfo.getTag(MediaInfo.TAG_ORIGINAL_MODEL);
		SRGLetterboxController mainController = Functions.uncheckedException(() -> SRGLetterboxDependencies.getInstance()
				.getSrgLetterboxControllerRepository().getMainController(), "main letterbox controller", LogHelper.WARN);
		MediaComposition mediaComposition = originalModel instanceof MediaComposition ? (MediaComposition) originalModel
				: mainController != null ? mainController.getMediaComposition() : null;
		if (mediaComposition == null) {
			LogHelper.log(this, LogHelper.WARN, "no media composition to cast - urn: {0}", mediaInfo.getUrn());
			return;
		}
		Resource resource = mainController != null ? mainController.getCurrentlyPlayingResource() : null;
		doLoadMedia(mediaInfo, mediaComposition, resource);
	}

	/**
	 * Loads the media on the device at the start position and starts listening to it.
	 *
	 * @param	mediaInfo					the media to play.
	 * @param	mediaComposition			its composition, for show title and image.
	 * @param	shallowPlaybackInformation	the resource played locally, if known: a DVR stream is
	 *                                      cast as a live stream.
	 */
	protected void doLoadMedia(@NonNull MediaInfo mediaInfo, @NonNull MediaComposition mediaComposition, @Nullable Resource shallowPlaybackInformation) {
		if (castSession == null || castSession.getRemoteMediaClient() == null) {
			LogHelper.log(this, LogHelper.WARN, "no cast session - cannot load urn: {0}", mediaInfo.getUrn());
			return;
		}
		finished = false;
		attachRemoteMediaClient(castSession.getRemoteMediaClient());

		boolean live = isLive() || (shallowPlaybackInformation != null && shallowPlaybackInformation.dvr);
		Urn urn = Urn.parse(mediaInfo.getUrn());

		MediaMetadata metadata = new MediaMetadata(urn.isAudio() ? MediaMetadata.MEDIA_TYPE_MUSIC_TRACK : MediaMetadata.MEDIA_TYPE_MOVIE);
		if (mediaInfo.getTitle() != null) {
			metadata.putString(MediaMetadata.KEY_TITLE, mediaInfo.getTitle());
		}
		if (mediaComposition.getShow() != null && mediaComposition.getShow().getTitle() != null) {
			metadata.putString(MediaMetadata.KEY_SUBTITLE, mediaComposition.getShow().getTitle());
		}
		String imageUrl = mediaInfo.getImageUrl();
		if (TextUtils.isEmpty(imageUrl)) {
			Chapter chapter = mediaComposition.findMainChapter();
			imageUrl = chapter != null ? chapter.getImageUrl() : null;
		}
		if (!TextUtils.isEmpty(imageUrl)) {
			metadata.addImage(new WebImage(Uri.parse(imageUrl)));
		}

		com.google.android.gms.cast.MediaInfo.Builder builder = new com.google.android.gms.cast.MediaInfo.Builder(mediaInfo.getUrn())
				.setStreamType(live ? com.google.android.gms.cast.MediaInfo.STREAM_TYPE_LIVE : com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(urn.isAudio() ? "audio/mpeg" : "video/mp4")
				.setMetadata(metadata);
		if (!live && getDuration() > 0) {
			builder.setStreamDuration(getDuration());
		}

		MediaLoadOptions options = new MediaLoadOptions.Builder()
				.setAutoplay(true)
				.setPlayPosition(live ? 0 : startPosition)
				.build();
		lastKnownPosition = startPosition;
		remoteMediaClient.load(builder.build(), options);
		fireOnStateChanged();
	}

	@Nullable
	private CastContext getCastContext() {
		if (context == null) {
			return null;
		}
		return Functions.uncheckedException(() -> CastContext.getSharedInstance(context), "cast framework not available", LogHelper.INFO);
	}

	private void attachRemoteMediaClient(RemoteMediaClient client) {
		detachRemoteMediaClient();
		remoteMediaClient = client;
		statusCallback = new StatusCallback();
		progressListener = (progressMs, durationMs) -> {
			lastKnownPosition = progressMs;
			fireOnProgressChange(new Position(getDuration(), progressMs));
		};
		remoteMediaClient.registerCallback(statusCallback);
		remoteMediaClient.addProgressListener(progressListener, PROGRESS_INTERVAL);
	}

	private void detachRemoteMediaClient() {
		if (remoteMediaClient != null) {
			remoteMediaClient.unregisterCallback(statusCallback);
			remoteMediaClient.removeProgressListener(progressListener);
		}
		remoteMediaClient = null;
		statusCallback = null;
		progressListener = null;
	}

	/**
	 * Passes remote state changes on; when the media played to its end, remote playback is over.
	 */
	private class StatusCallback extends RemoteMediaClient.Callback {

		@Override
		public void onStatusUpdated() {
			if (remoteMediaClient == null) {
				return;
			}
			if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
					&& remoteMediaClient.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
				finished = true;
				disconnect();
			} else {
				fireOnStateChanged();
			}
		}
	}

	private class SessionListener implements SessionManagerListener<CastSession> {

		@Override
		public void onSessionStarting(CastSession session) {
			chromecastSessionStarting();
		}

		@Override
		public void onSessionStarted(CastSession session, String sessionId) {
			castSession = session;
			connect();
		}

		@Override
		public void onSessionStartFailed(CastSession session, int error) {
			disconnect();
		}

		@Override
		public void onSessionEnding(CastSession session) {
			lastKnownPosition = getCurrentPosition();
		}

		@Override
		public void onSessionEnded(CastSession session, int error) {
			disconnect();
		}

		@Override
		public void onSessionResuming(CastSession session, String sessionId) {
		}

		@Override
		public void onSessionResumed(CastSession session, boolean wasSuspended) {
			castSession = session;
			connect();
		}

		@Override
		public void onSessionResumeFailed(CastSession session, int error) {
			disconnect();
		}

		@Override
		public void onSessionSuspended(CastSession session, int reason) {
		}
	}
}
