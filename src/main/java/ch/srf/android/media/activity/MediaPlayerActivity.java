/*
 * Reads the URN, stand-alone flag and start position from the launching intent and builds one
 * MediaPlayerFragment from them. It keeps the fragment under a fixed tag, so every later lookup
 * finds it through the fragment manager. Picture-in-picture changes are forwarded to that
 * fragment, and a new intent swaps it only when the intent names a different media.
 */
package ch.srf.android.media.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.srf.android.R;
import ch.srf.android.core.activity.SrfPipActivity;
import ch.srf.android.media.activity.command.OpenMediaPlayer;
import ch.srf.android.media.fragment.MediaPlayerFragment;
import ch.srf.android.media.util.Urn;

import java.io.Serializable;

/**
 * Shows the MediaPlayerFragment of the media that OpenMediaPlayer names, in the container
 * media_player_fragment (where CastHelper also puts the cast controller). The activity may enter
 * picture-in-picture; started again for another media, it replaces its player.
 */
public class MediaPlayerActivity extends SrfPipActivity<Serializable> {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.srflib_activity_media_player);
		// After a configuration change the fragment manager restores the player, so a new one is
		// built only on a fresh start.
		if (getPlayer() == null) {
			showPlayer(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The same media keeps playing (e.g. when the media notification is tapped).
		MediaPlayerFragment player = getPlayer();
		String urn = intent.getStringExtra(OpenMediaPlayer.EXTRA_URN);
		// Both URNs go through Urn.parse before comparing, and a missing URN extra leaves the
		// current player alone.
		if (urn == null || (player != null && Urn.parse(urn).equals(Urn.parse(player.getDto().getUrn())))) {
			return;
		}
		setIntent(intent);
		showPlayer(intent);
	}

	@Override
	public void onEnterPictureInPicture() {
		MediaPlayerFragment player = getPlayer();
		if (player != null) {
			player.onPictureInPictureChanged(true);
		}
	}

	@Override
	public void onLeavePictureInPicture() {
		MediaPlayerFragment player = getPlayer();
		if (player != null) {
			player.onPictureInPictureChanged(false);
		}
	}

	private void showPlayer(Intent intent) {
		String urn = intent.getStringExtra(OpenMediaPlayer.EXTRA_URN);
		// Without a URN there is nothing to play, so the activity closes instead of showing an
		// empty container.
		if (TextUtils.isEmpty(urn)) {
			finish();
			return;
		}
		// When the extras are absent, stand-alone defaults to true and the start position to -1,
		// the media's default position.
		MediaPlayerFragment player = MediaPlayerFragment.newInstance(Urn.parse(urn),
				intent.getBooleanExtra(OpenMediaPlayer.EXTRA_STAND_ALONE, true),
				intent.getLongExtra(OpenMediaPlayer.EXTRA_START_POSITION, -1));
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.media_player_fragment, player, "MediaPlayerFragment")
				.commit();
	}

	@Nullable
	private MediaPlayerFragment getPlayer() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("MediaPlayerFragment");
		return fragment instanceof MediaPlayerFragment ? (MediaPlayerFragment) fragment : null;
	}
}
