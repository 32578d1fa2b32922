/*
 * Builds and handles the play/pause button shown on the picture-in-picture window.
 * buildRemoteActions finds the activity's MediaPlayerFragment and reads the letterbox controller's
 * playing state. It returns one action, whose icon and label offer the opposite state, wired to a
 * broadcast back to this receiver. On a tap, onReceive takes the activity currently in PiP from
 * PictureInPictureController, toggles playback and replaces the window's actions so the button
 * shows the new state.
 */
package ch.srf.android.media.receiver;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.srf.android.R;
import ch.srf.android.media.fragment.MediaPlayerFragment;
import ch.srf.android.media.pip.PictureInPictureController;
import ch.srg.srgmediaplayer.fragment.SRGLetterbox;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

import java.util.ArrayList;
import java.util.List;

/**
 * RemoteAction and PictureInPictureParams need API 26, so this class is only usable on that level
 * or higher.
 */
@TargetApi(26)
public class PipPlayPauseReceiver extends BroadcastReceiver {

    public static List<RemoteAction> buildRemoteActions(Activity rootActivity) {
        List<RemoteAction> actions = new ArrayList<>();

        MediaPlayerFragment mediaPlayerFragment = findMediaPlayerFragment(rootActivity);
        // The list stays empty, meaning no button, when no player fragment or controller is found.
        if (mediaPlayerFragment != null) {

            SRGLetterboxController srgLetterboxController = ((SRGLetterbox) mediaPlayerFragment.getMediaPlayerFacade().getComponent()).getLetterboxController();
            if (srgLetterboxController != null) {
                String description;
                // While playing, the button offers pause, otherwise play; the icon below applies
                // the same test.
                if (srgLetterboxController.isPlaying()) {
                    description = rootActivity.getString(R.string.media_player_pip_pause);
                } else {
                    description = rootActivity.getString(R.string.media_player_pip_play);
                }

                // Explicit intent to this receiver with request code 0; FLAG_IMMUTABLE keeps the
                // system from altering it, and repeated builds resolve to the same PendingIntent.
                actions.add(new RemoteAction(
                        Icon.createWithResource(rootActivity, srgLetterboxController.isPlaying() ? R.drawable.player_control_pause : R.drawable.player_control_play),
                        description,
                        description,
                        PendingIntent.getBroadcast(rootActivity, 0, new Intent(rootActivity, PipPlayPauseReceiver.class), PendingIntent.FLAG_IMMUTABLE)
                ));
            }
        }
        return actions;
    }

    private static MediaPlayerFragment findMediaPlayerFragment(Activity rootActivity) {
        // Requires a FragmentActivity and returns the first top-level MediaPlayerFragment; child
        // fragments nested inside others are not searched.
        List<Fragment> fragments = ((FragmentActivity) rootActivity).getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MediaPlayerFragment) {
                return (MediaPlayerFragment) fragment;
            }
        }
        return null;
    }

    /**
     * the user tapped the play/pause action of the PiP window, let's toggle the state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent names no target, so this relies on the activity PictureInPictureController
        // has registered; with none in PiP the tap is ignored.
        FragmentActivity rootActivity = (FragmentActivity) PictureInPictureController.getCurrentPipActivity();

        if (rootActivity != null) {
            // Toggles first, so the rebuilt actions read the playback state after the change.
            togglePlayback(rootActivity);

            // set the button whether we are playing or pausing
            rootActivity.setPictureInPictureParams(
                    new PictureInPictureParams.Builder().setActions(buildRemoteActions(rootActivity)).build()
            );
        }
    }

    private void togglePlayback(FragmentActivity rootActivity) {
        MediaPlayerFragment mediaPlayerFragment = findMediaPlayerFragment(rootActivity);
        if(mediaPlayerFragment != null) {
            SRGLetterboxController srgLetterboxController = ((SRGLetterbox) mediaPlayerFragment.getMediaPlayerFacade().getComponent()).getLetterboxController();
            if (srgLetterboxController != null) {
                if (srgLetterboxController.isPlaying()) {
                    srgLetterboxController.pause();
                } else {
                    srgLetterboxController.play();
                }
            }
        }
    }
}
