/*
 * Hands playback of the local player's media over to a Chromecast session and back again. run
 * picks what to cast: the main media, or the current segment when the main media is blocked. It
 * also records the launching activity's intent as the router's return target, then creates a
 * controller on first use and connects it. The nested controller shifts DVR timelines by an offset
 * and converts between segment-relative and chapter-relative positions. On disconnect it posts
 * work that restores local playback at the cast position and clears the adapter's controller
 * field.
 */
package ch.srf.android.media.action;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.R;
import ch.srf.android.core.action.AbstractActionAdapter;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.intf.Disposeable;
import ch.srf.android.core.intf.support.ActivityLifeCycleSupport;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.Toaster;
import ch.srf.android.media.activity.CastRouterActivity;
import ch.srf.android.media.controller.CastRemoteController;
import ch.srf.android.media.controller.RemoteController;
import ch.srf.android.media.entity.MediaInfo;
import ch.srf.android.media.facade.MediaPlayerFacade;
import ch.srf.android.media.facade.MediaPlayerFacadeFragment;
import ch.srf.android.media.facade.SegmentSupport;
import ch.srf.android.media.helper.CastHelper;
import ch.srf.android.media.util.Urn;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.dataProvider.integrationlayer.retromodel.Resource;
import ch.srg.mediaplayer.segment.model.Mark;
import ch.srg.mediaplayer.segment.model.Segment;

public class CastAdapter extends AbstractActionAdapter<MediaPlayerFacade<?>, View> implements Disposeable {
	private RemoteController remoteController;

	@Override
	public boolean isEnabled() {
		// Enabled whenever media info exists, even if it is blocked; run then shows a blocked
		// toast instead of casting.
		return model != null && model.getMediaInfo() != null;
	}

	@Override
	public void run() {
		MediaInfo mediaInfo = getMediaInfo();
		// Null means the main media and any segment fallback were both missing or blocked.
		if (mediaInfo == null) {
			new Toaster(model.getContext()).show(R.string.media_player_cast_message_blocked);
			return;
		}
		if (view != null) {
			Activity activity = ContextUtil.getActivity(view.getContext());
			if (activity != null) {
				// CastRouterActivity relaunches this intent when it is opened.
				CastRouterActivity.setTarget(activity.getIntent());
			}
		}
		// The controller is reused across runs until disconnect or dispose clears it, so repeated
		// taps do not build a second one.
		if (remoteController == null) {
			remoteController = new CastAdapterController(this, mediaInfo);
		}
		if (!remoteController.isConnected()) {
			remoteController.connect();
		}
	}

	/**
	 * Prefers the main media and falls back to segment info only when the model implements
	 * SegmentSupport. A duration of -1 leaves the media info untouched. Otherwise a clone is
	 * returned, and a non-segment clone gets that duration as its length, e.g. 3600000 becomes
	 * 3600000.0.
	 */
	private MediaInfo getMediaInfo() {
		MediaInfo mediaInfo = null;
		if (model.getMediaInfo() != null && !isBlocked(model.getMediaInfo())) {
			mediaInfo = model.getMediaInfo();
		} else if (model instanceof SegmentSupport) {
			mediaInfo = ((SegmentSupport) model).getSegmentInfo();
			if (mediaInfo == null || isBlocked(mediaInfo)) {
				mediaInfo = null;
			}
		}
		long duration = model.getDuration();
		if (mediaInfo != null && duration != -1) {
			mediaInfo = (MediaInfo) mediaInfo.clone();
			if (!mediaInfo.isSegment()) {
				mediaInfo.setLength(Long.valueOf(duration).floatValue());
			}
		}
		return mediaInfo;
	}

	/**
	 * A segment counts as blocked when its tagged Segment has a blocking reason. Full media counts
	 * as blocked when any segment of its main chapter has a block reason. Without an
	 * "originalModel" tag, nothing is blocked.
	 */
	private boolean isBlocked(MediaInfo mediaInfo) {
		if (mediaInfo.isSegment()) {
			Segment originalModel = (Segment) mediaInfo.getTag("originalModel");
			return originalModel != null && originalModel.getBlockingReason() != null;
		} else {
			MediaComposition originalModel = (MediaComposition) mediaInfo.getTag("originalModel");
			if (originalModel != null) {
				for (ch.srg.dataProvider.integrationlayer.retromodel.Segment segment : originalModel.findMainChapter().getSegmentList()) {
					if (segment.getBlockReason() != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		if (remoteController != null) {
			remoteController.disconnect();
			remoteController = null;
		}
	}

	static class CastAdapterController extends CastRemoteController {
		MediaPlayerFacade<?> mediaPlayerFacade;
		CastAdapter castAdapter;
		CastHelper castHelper;
		/**
		 * Posts disconnect follow-up work to run later instead of inside the disconnect call.
		 */
		Handler resumeHandler = new Handler();
		boolean isDvr;
		/**
		 * -1 means no DVR shift; any other value is added to cast positions and removed from seek
		 * targets.
		 */
		long dvrOffset = -1;
		/**
		 * Start of the wall-clock time that getDuration adds to a DVR duration.
		 */
		long creationTime = System.currentTimeMillis();

		public CastAdapterController(CastAdapter castAdapter, MediaInfo mediaInfo) {
			super(castAdapter.model.getContext(), mediaInfo, castAdapter.model.getCurrentPosition(), !mediaInfo.isLive());
			this.castAdapter = castAdapter;
			this.mediaPlayerFacade = castAdapter.model;
			this.castHelper = new CastHelper(this.mediaPlayerFacade.getContext());
			this.isDvr = this.castHelper.isDvr(this.mediaPlayerFacade);
			// DVR streams turn off seeking and take the media length as their offset, or 0 when
			// the length is unknown.
			if (isDvr) {
				isSeekAllowed = false;
				dvrOffset = mediaInfo != null && mediaInfo.getLength() != null ? mediaInfo.getLength().longValue() : 0;
			}
		}

		@Override
		public long getDuration() {
			// A DVR duration grows with time since creation: an offset of 7200000 read 60000 ms
			// later gives 7260000.
			return dvrOffset != -1 ? dvrOffset + System.currentTimeMillis() - creationTime : super.getDuration();
		}

		@Override
		protected void fireOnProgressChange(Position position) {
			// Progress keeps getDuration as its duration and shifts the cast position by the
			// offset, so 30000 becomes 7230000.
			super.fireOnProgressChange(dvrOffset != -1 ? new Position(getDuration(), dvrOffset + position.abs()) : position);
		}

		@Override
		public Defer seek(long position) {
			// Undoes the progress shift: with an offset of 7200000, seek(7230000) sends 30000 to
			// the session.
			return super.seek(dvrOffset != -1 ? position - dvrOffset : position);
		}

		@Override
		protected void doLoadMedia(@NonNull MediaInfo mediaInfo, @NonNull MediaComposition mediaComposition, @Nullable Resource shallowPlaybackInformation) {
			// init sets startPosition and lastKnownPosition from the local player before the
			// superclass load runs.
			init();
			super.doLoadMedia(mediaInfo, mediaComposition, shallowPlaybackInformation);
			mediaPlayerFacade.getListener().onChromecastChanged(true);
			if (mediaPlayerFacade instanceof MediaPlayerFacadeFragment) {
				castHelper.transferControlsFromLetterbox((MediaPlayerFacadeFragment) mediaPlayerFacade, this);
			}
		}

		@Override
		public void chromecastSessionStarting() {
			this.mediaPlayerFacade.getListener().onChromecastChanged(true);
		}

		@Override
		public void connect() {
			// When already connected, a back press is routed to disconnect and listeners are told
			// casting is active. super.connect runs in both cases.
			if (isConnected()) {
				if (mediaPlayerFacade.getContext() instanceof ActivityLifeCycleSupport) {
					((ActivityLifeCycleSupport) mediaPlayerFacade.getContext()).getLifeCycleHelper().pushCallback("onBackPressed", this::disconnect, true);
				}
				mediaPlayerFacade.getListener().onChromecastChanged(true);
			}
			super.connect();
		}

		@Override
		public void disconnect() {
			super.disconnect();
			// Read straight after super.disconnect, because the posted block runs later.
			long currentPosition = getCurrentPosition();
			resumeHandler.post(() -> {
				// The restore is skipped entirely once the facade's context is obsolete.
				if (!ContextUtil.isObsolete(mediaPlayerFacade.getContext())) {
					mediaPlayerFacade.getListener().onChromecastChanged(false);
					if (castAdapter.getMediaInfo() != null) {
						mediaPlayerFacade.setMediaUrn(Urn.parse(castAdapter.getMediaInfo().getUrn()));
					}
					// DVR resumes with -1 as its initial position. Otherwise the segment-relative
					// cast position becomes a chapter position: a mark-in of 120000 and a cast
					// position of 30000 give 150000.
					mediaPlayerFacade.setInitialPosition(isDvr ? -1 : calculateChapterPosition(currentPosition));
					if (!isFinished() && ContextUtil.isForeground(mediaPlayerFacade.getContext())) {
						mediaPlayerFacade.play();
					}
					if (mediaPlayerFacade instanceof MediaPlayerFacadeFragment) {
						MediaPlayerFacadeFragment mediaPlayerFacadeFragment = (MediaPlayerFacadeFragment) mediaPlayerFacade;
						castHelper.transferControlsToLetterbox(mediaPlayerFacadeFragment);
						if (isFinished()) {
							castHelper.onMediaHasEnded(mediaPlayerFacadeFragment);
						}
					}
				}
			});
			// Cleared so the next run builds a new controller.
			castAdapter.remoteController = null;
		}

		private long calculateChapterPosition(long segmentRelativePosition) {
			return segmentRelativePosition + getSegmentMarkIn();
		}

		private long calculateSegmentPosition(long chapterRelativePosition) {
			return chapterRelativePosition - getSegmentMarkIn();
		}

		private long getSegmentMarkIn() {
			Object originalModel = mediaInfo.getTag("originalModel");
			// 0 when the tagged model is not a Segment or has no mark-in, so positions pass
			// through unchanged.
			return originalModel instanceof Segment && ((Segment) originalModel).getMarkIn() != null ? ((Segment) originalModel).getMarkIn().getPosition() : 0;
		}

		private void init() {
			// Only when seeking is allowed, i.e. not DVR. A current position of 0 or less falls
			// back to the facade's initial position, unless that is -1. Example: current 0,
			// initial 150000, mark-in 120000 gives a startPosition of 30000.
			if (this.isSeekAllowed) {
				long currentPosition = this.mediaPlayerFacade.getCurrentPosition();
				currentPosition = currentPosition > 0 || this.mediaPlayerFacade.getInitialPosition() == -1 ? currentPosition : this.mediaPlayerFacade.getInitialPosition();
				this.startPosition = calculateSegmentPosition(currentPosition);
			}
			this.lastKnownPosition = this.startPosition;
		}
	}
}
