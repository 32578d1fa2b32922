package ch.srf.android.media.controller;

import android.content.Context;

import androidx.annotation.Nullable;

import ch.srf.android.core.defer.Defer;
import ch.srf.android.media.entity.MediaInfo;

import java.io.Serializable;

/**
 * Plays one media on a remote device. The controller keeps the media, where remote playback
 * starts and the position last reported by the device, and tells its listener about progress and
 * state changes. It travels to CastControllerFragment as a Serializable argument; context and
 * listener are not serialized.
 */
public abstract class RemoteController implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A position of remote playback: absolute in milliseconds, relative in percent of the
	 * duration.
	 */
	public static class Position implements Serializable {

		private static final long serialVersionUID = 1L;

		private final long duration;
		private final long absolute;

		/**
		 * @param	duration	the media duration, in milliseconds.
		 * @param	absolute	the position, in milliseconds.
		 */
		public Position(long duration, long absolute) {
			this.duration = duration;
			this.absolute = absolute;
		}

		/**
		 * Returns the position in milliseconds.
		 */
		public long abs() {
			return absolute;
		}

		/**
		 * Returns the position in percent of the duration (0..100); 0 without a duration.
		 */
		public int rel() {
			if (duration <= 0) {
				return 0;
			}
			return (int) Math.max(0, Math.min(100, absolute * 100 / duration));
		}
	}

	/**
	 * Told about remote playback, on the main thread.
	 */
	public interface Listener {

		/**
		 * The remote position changed.
		 */
		void onProgressChange(Position position);

		/**
		 * Remote playback started, paused, stopped or ended.
		 */
		void onStateChanged();
	}

	protected transient Context context;

	protected MediaInfo mediaInfo;

	/** Where remote playback starts, in milliseconds. */
	protected long startPosition;

	/** The position last reported by the device, in milliseconds. */
	protected long lastKnownPosition;

	/** Whether the remote media may be sought; fixed for live and DVR streams. */
	protected boolean isSeekAllowed;

	private transient Listener listener;

	/**
	 * @param	context			a context, the application context is kept.
	 * @param	mediaInfo		the media to play remotely.
	 * @param	startPosition	where remote playback starts, in milliseconds.
	 * @param	seekAllowed		whether the remote media may be sought.
	 */
	protected RemoteController(Context context, MediaInfo mediaInfo, long startPosition, boolean seekAllowed) {
		this.context = context != null ? context.getApplicationContext() : null;
		this.mediaInfo = mediaInfo;
		this.startPosition = Math.max(0, startPosition);
		this.lastKnownPosition = this.startPosition;
		this.isSeekAllowed = seekAllowed;
	}

	/**
	 * Starts remote playback, now if a device is connected or else once one is.
	 */
	public abstract void connect();

	/**
	 * Ends remote playback and releases the device.
	 */
	public abstract void disconnect();

	/**
	 * Returns whether this controller plays on a connected device.
	 */
	public abstract boolean isConnected();

	/**
	 * Returns whether remote playback reached the end of the media.
	 */
	public abstract boolean isFinished();

	public abstract boolean isPlaying();

	public abstract void play();

	public abstract void pause();

	/**
	 * Seeks remote playback; the returned promise is resolved with whether the device did it.
	 *
	 * @param	position	the position, in milliseconds.
	 */
	public abstract Defer<Boolean> seek(long position);

	/**
	 * Returns the name of the connected device, or an empty text.
	 */
	public abstract String getDeviceName();

	/**
	 * Returns the media duration, in milliseconds; 0 when unknown.
	 */
	public long getDuration() {
		return mediaInfo != null && mediaInfo.getLength() != null && mediaInfo.getLength() > 0
				? mediaInfo.getLength().longValue() : 0;
	}

	/**
	 * Returns the remote position, in milliseconds.
	 */
	public long getCurrentPosition() {
		return lastKnownPosition;
	}

	public String getTitle() {
		return mediaInfo != null ? mediaInfo.getTitle() : null;
	}

	public boolean isLive() {
		return mediaInfo != null && Boolean.TRUE.equals(mediaInfo.isLive());
	}

	public boolean isSeekAllowed() {
		return isSeekAllowed;
	}

	public void setListener(@Nullable Listener listener) {
		this.listener = listener;
	}

	protected void fireOnProgressChange(Position position) {
		if (listener != null) {
			listener.onProgressChange(position);
		}
	}

	protected void fireOnStateChanged() {
		if (listener != null) {
			listener.onStateChanged();
		}
	}
}
