package ch.srf.android.media.activity.command;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.media.activity.MediaPlayerActivity;
import ch.srf.android.media.util.Urn;

/**
 * Opens the player (MediaPlayerActivity) for a media URN.
 */
public class OpenMediaPlayer extends ActivityCommand {

	public static final String EXTRA_URN = "ch.srf.android.media.URN";

	public static final String EXTRA_STAND_ALONE = "ch.srf.android.media.STAND_ALONE";

	/** Start position in milliseconds; -1 plays from the media's default position. */
	public static final String EXTRA_START_POSITION = "ch.srf.android.media.START_POSITION";

	private final Urn urn;

	private final boolean standAlone;

	private long position = -1;

	/**
	 * @param	urn			the media to play.
	 * @param	standAlone	whether only this media (chapter) is played, without its segment list.
	 */
	public OpenMediaPlayer(@Nullable Urn urn, boolean standAlone) {
		this.urn = urn;
		this.standAlone = standAlone;
	}

	/**
	 * Defines where playing starts, in milliseconds; -1 for the default position.
	 */
	public OpenMediaPlayer position(long position) {
		this.position = position;
		return this;
	}

	@Override
	protected boolean canLaunch(Context context) {
		// Without a playable URN there is nothing to open.
		return urn != null && urn.isValid();
	}

	@NonNull
	@Override
	protected Intent buildIntent(Context context) {
		Intent intent = new Intent(context, MediaPlayerActivity.class);
		intent.putExtra(EXTRA_URN, urn.toString());
		intent.putExtra(EXTRA_STAND_ALONE, standAlone);
		intent.putExtra(EXTRA_START_POSITION, position);
		return intent;
	}
}
