/*
 * Extends the letterbox player fragment with a settable segment highlight listener and adjustments
 * for use as a nested, possibly retained fragment. It turns the interface off when attached in
 * picture-in-picture, keeps the screen on while playing, serves requests for the main controller
 * with the secondary one, and keeps nested exit animations through NestedFragmentHelper. After a
 * retained instance detaches, it clears a private framework flag by reflection.
 */
package ch.srf.android.media.fragment;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.srf.android.component.helper.NestedFragmentHelper;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.Functions;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.segment.model.Segment;
import ch.srg.srgmediaplayer.fragment.SRGLetterbox;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.views.LetterboxPlayerView;

import java.lang.reflect.Field;

/**
 * SRGLetterbox fragment working as a retained nested fragment.
 * Enhanced with onSegmentListener
 */
public class LetterboxFragment extends SRGLetterbox {

	/**
	 * Set by the facade on bind and cleared on unbind; it is notified after the parent has handled
	 * each highlight.
	 */
	private OnSegmentHighlightListener onSegmentHighlightListener;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// adjust user interface in picture-in-picture mode
		if (getActivity() != null && Compat.isInPictureInPictureMode(getActivity())) {
			// Turns the player interface off when the host activity is already in
			// picture-in-picture at attach time.
			setUserInterface(false, false, false);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

        // Apply nested fragment fix
		if (getRetainInstance()) {
			// Sets Fragment's private mFromLayout field to false through reflection; the warning
			// text and level go with it for the case where the field cannot be set.
			Functions.uncheckedException(() -> {
				Field field = Fragment.class.getDeclaredField("mFromLayout");
				field.setAccessible(true);
				field.set(this, false);
			}, "failed to set mFromLayout - retain nested fragment probably do not work --- see androidx.fragment.app.FragmentManager, line 1306.", LogHelper.WARN);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setKeepScreenOn(LetterboxPlayerView.KeepScreenOn.WHEN_PLAYING);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void useMainController() {
		// Any request for the main controller is answered with the secondary one.
		useSecondaryController();
	}

	@Override
	public void setLetterboxController(@Nullable SRGLetterboxController letterboxController) {
		super.setLetterboxController(letterboxController);
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// The parent's animator is handed to the helper, which returns the animator to use on
		// exit.
		return new NestedFragmentHelper().keepNestedFragmentOnExit(this, transit, enter, nextAnim, super.onCreateAnimator(transit, enter, nextAnim));
	}

	@Override
	public void onSegmentHighlighted(@Nullable Segment segment) {
		super.onSegmentHighlighted(segment);
		// The parent runs first, so the listener sees the state after the parent's own handling.
		if (onSegmentHighlightListener != null) {
			onSegmentHighlightListener.onSegmentHighlighted(this, segment);
		}
	}

	public void setOnSegmentHighlightListener(OnSegmentHighlightListener listener) {
		this.onSegmentHighlightListener = listener;
	}

	@Override
	public void onMediaPlayerDisconnected(@NonNull SRGLetterboxController letterboxController, @NonNull SRGMediaPlayerController mediaPlayerController) {
		// The parent's disconnect handling runs through Functions.uncheckedException with a label.
		Functions.uncheckedException(() -> super.onMediaPlayerDisconnected(letterboxController, mediaPlayerController), "onMediaPlayerDisconnected");
	}

	public interface OnSegmentHighlightListener {
		void onSegmentHighlighted(SRGLetterbox letterboxView, @Nullable Segment segment);
	}

	/**
     * Does nothing, no menu options are created here.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	/**
	 * Writes nothing into outState and does not call the parent.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
	}
}
