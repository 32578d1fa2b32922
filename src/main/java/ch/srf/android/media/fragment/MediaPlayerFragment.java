package ch.srf.android.media.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;

import ch.srf.android.R;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.media.action.CastAdapter;
import ch.srf.android.media.action.PipAdapter;
import ch.srf.android.media.analytics.MediaViewEvent;
import ch.srf.android.media.entity.MediaInfo;
import ch.srf.android.media.facade.MediaPlayerFacade;
import ch.srf.android.media.facade.MediaPlayerFacadeFragment;
import ch.srf.android.media.helper.CastHelper;
import ch.srf.android.media.pip.PictureInPictureController;
import ch.srf.android.media.pip.PictureInPictureSupport;
import ch.srf.android.media.util.Urn;
import ch.srg.srgmediaplayer.fragment.SRGLetterbox;
import ch.srg.srgmediaplayer.fragment.utils.LawyerUtils;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.io.Serializable;

/**
 * The player of one media: a LetterboxFragment (video, controls, segments) as a nested fragment,
 * driven by a MediaPlayerFacadeFragment, with a message line for block reasons and errors, a
 * picture-in-picture button where the activity allows it and a cast button while a Cast device is
 * available.
 * <p>
 * The media plays once the fragment is first started. Position and state are kept in the Dto, so
 * a recreated fragment resumes where the last one stopped and only plays if it was playing.
 */
public class MediaPlayerFragment extends AbstractFragment<MediaPlayerFragment.Dto> implements MediaPlayerFacade.Listener {

    /**
     * What the player shows and where it is.
     */
    public static class Dto implements Serializable {

        private static final long serialVersionUID = 1L;

        private String urn;
        private boolean standAlone;
        private Long position;
        /**
         * The facade state last seen (see MediaPlayerFacade); 1 plays when the player is shown,
         * any other state only prepares the media.
         */
        private int playerState = 1;

        public String getUrn() {
            return urn;
        }

        public boolean isStandAlone() {
            return standAlone;
        }

        public Long getPosition() {
            return position;
        }

        public void setPosition(Long position) {
            this.position = position;
        }

        public int getPlayerState() {
            return playerState;
        }

        public void setPlayerState(int playerState) {
            this.playerState = playerState;
        }
    }

    private MediaPlayerFacadeFragment mediaPlayerFacade;

    private LetterboxFragment letterboxFragment;

    private ViewHolder viewHolder;

    private boolean bound;

    private boolean inPictureInPicture;

    /** Whether the message shows the media's block reason. */
    private boolean blocked;

    private CastContext castContext;

    private CastStateListener castStateListener;

    private MediaRouteButton castButton;

    /** URN of the media whose page view was published. */
    private String trackedUrn;

    public MediaPlayerFragment() {
        setDto(new Dto());
    }

    /**
     * @param urn        the media to play.
     * @param standAlone whether only the media's own chapter is played.
     * @param position   the start position in milliseconds, -1 for the default.
     */
    public static MediaPlayerFragment newInstance(@NonNull Urn urn, boolean standAlone, long position) {
        Dto dto = new Dto();
        dto.urn = urn.toString();
        dto.standAlone = standAlone;
        dto.position = position != -1 ? position : null;

        MediaPlayerFragment fragment = new MediaPlayerFragment();
        fragment.setDto(dto);
        return fragment;
    }

    /**
     * Returns the facade of this player; its component is the LetterboxFragment.
     */
    public MediaPlayerFacade<SRGLetterbox> getMediaPlayerFacade() {
        return mediaPlayerFacade;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The facade needs the activity: CastHelper and the player service work on it.
        mediaPlayerFacade = new MediaPlayerFacadeFragment(requireActivity(), false, null);
        mediaPlayerFacade.setListener(this);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View convertView) {
        View view = inflater.inflate(R.layout.srflib_fragment_media_player, container, false);
        viewHolder = new ViewHolder(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        letterboxFragment = (LetterboxFragment) fragmentManager.findFragmentById(R.id.media_player_letterbox);
        if (letterboxFragment == null) {
            letterboxFragment = new LetterboxFragment();
            fragmentManager.beginTransaction().replace(R.id.media_player_letterbox, letterboxFragment).commit();
        }

        setupPictureInPicture();
        setupCast();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bound) {
            return;
        }
        bound = true;
        getChildFragmentManager().executePendingTransactions();

        Dto dto = getDto();
        mediaPlayerFacade.setPlayCurrentChapterOnly(dto.isStandAlone());
        mediaPlayerFacade.setMediaUrn(Urn.parse(dto.getUrn()));
        mediaPlayerFacade.bind(letterboxFragment);
        mediaPlayerFacade.setInitialPosition(dto.getPosition() != null ? dto.getPosition() : -1);
        if (dto.getPlayerState() == 1) {
            mediaPlayerFacade.play(true);
        } else {
            mediaPlayerFacade.prepare();
        }
    }

    @Override
    public void onStop() {
        Dto dto = getDto();
        long position = mediaPlayerFacade.getCurrentPosition();
        if (position >= 0) {
            dto.setPosition(position);
        }
        int state = mediaPlayerFacade.getState();
        boolean playing = state == 1 || state == 5;
        dto.setPlayerState(playing ? 1 : state);

        // Playing on while the player is not seen: the media notification and media buttons take
        // over.
        FragmentActivity activity = getActivity();
        if (playing && activity != null && !activity.isFinishing() && !activity.isChangingConfigurations() && !isRemoving()) {
            mediaPlayerFacade.startService();
        }
        super.onStop();
    }

    @Override
    protected void onDestroyNonRecyclable() {
        if (castContext != null && castStateListener != null) {
            castContext.removeCastStateListener(castStateListener);
            castStateListener = null;
        }

        // Leaving the player ends playback and releases its controller; a recreated player keeps
        // the controller (the facade's UUID is reused) and resumes from the Dto.
        if (bound) {
            FragmentActivity activity = getActivity();
            boolean leaving = activity == null || activity.isFinishing() || isRemoving();
            if (leaving) {
                mediaPlayerFacade.stopService(true);
            }
            mediaPlayerFacade.unbind(leaving);
        }
        super.onDestroyNonRecyclable();
    }

    /**
     * Called by the activity when it enters or leaves picture-in-picture: there only the video is
     * shown.
     */
    public void onPictureInPictureChanged(boolean inPictureInPicture) {
        this.inPictureInPicture = inPictureInPicture;
        if (inPictureInPicture) {
            if (letterboxFragment != null && letterboxFragment.isAdded()) {
                letterboxFragment.setUserInterface(false, false, false);
            }
        } else if (bound) {
            mediaPlayerFacade.setControlsOverlayVisible(true, true);
        }
        if (viewHolder != null) {
            updatePictureInPictureButton();
            if (castContext != null) {
                onCastStateChanged(castContext.getCastState());
            }
            viewHolder.message.setVisibility(!inPictureInPicture && viewHolder.message.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void setupPictureInPicture() {
        PictureInPictureController controller = getPictureInPictureController();
        if (controller != null) {
            new PipAdapter().bind(controller).to(viewHolder.pip).with("onClick").into(getActionManager());
        }
        updatePictureInPictureButton();
    }

    /**
     * The button shows where the activity's controller allows picture-in-picture.
     */
    private void updatePictureInPictureButton() {
        PictureInPictureController controller = getPictureInPictureController();
        boolean available = controller != null && controller.isPictureInPictureAvailable() && !inPictureInPicture;
        viewHolder.pip.setVisibility(available ? View.VISIBLE : View.GONE);
    }

    @Nullable
    private PictureInPictureController getPictureInPictureController() {
        FragmentActivity activity = getActivity();
        return activity instanceof PictureInPictureSupport
                ? ((PictureInPictureSupport) activity).getPictureInPictureController() : null;
    }

    /**
     * The cast button is only made (and set up) once the Cast framework reports a device; without
     * the framework or a device the player has no cast button.
     */
    private void setupCast() {
        castContext = Functions.uncheckedException(() -> CastContext.getSharedInstance(requireContext()),
                "cast framework not available", LogHelper.INFO);
        if (castContext == null) {
            return;
        }
        castStateListener = this::onCastStateChanged;
        castContext.addCastStateListener(castStateListener);
        onCastStateChanged(castContext.getCastState());
    }

    private void onCastStateChanged(int castState) {
        if (viewHolder == null || getActivity() == null) {
            return;
        }
        boolean available = castState != CastState.NO_DEVICES_AVAILABLE;
        if (available && castButton == null) {
            castButton = new MediaRouteButton(requireActivity());
            castButton.setId(R.id.media_player_cast_button);
            viewHolder.castContainer.addView(castButton);
            new CastHelper(requireActivity()).setupMediaRouteButton(castButton);
            new CastAdapter().bind(mediaPlayerFacade).to(castButton).with("onClick").into(getActionManager());
        }
        viewHolder.castContainer.setVisibility(available && !inPictureInPicture ? View.VISIBLE : View.GONE);
    }

    private void showMessage(@Nullable CharSequence message) {
        if (viewHolder == null) {
            return;
        }
        viewHolder.message.setText(message);
        viewHolder.message.setVisibility(message != null && !inPictureInPicture ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStarted(MediaInfo mediaInfo) {
        getDto().setPlayerState(1);
        blocked = false;
        showMessage(null);
        // One page view per media; the event needs the media type.
        if (mediaInfo.getMediaType() != null && mediaInfo.getUrn() != null && !mediaInfo.getUrn().equals(trackedUrn)) {
            trackedUrn = mediaInfo.getUrn();
            new MediaViewEvent(mediaInfo).publish(this);
        }
    }

    @Override
    public void onCompleted(MediaInfo mediaInfo) {
        getDto().setPosition(0L);
        getDto().setPlayerState(0);
    }

    /**
     * A blocked media shows its block reason; a blocked segment is marked by the letterbox itself.
     */
    @Override
    public void onBlocked(MediaInfo mediaInfo, String reason) {
        if (getContext() != null && (mediaInfo == null || !Boolean.TRUE.equals(mediaInfo.isSegment()))) {
            blocked = true;
            showMessage(LawyerUtils.getBlockingReason(reason, getContext()));
        }
    }

    /**
     * The block reason, if any, says more than the error that follows it.
     */
    @Override
    public void onError(MediaInfo mediaInfo) {
        if (!blocked && getContext() != null) {
            showMessage(getString(R.string.media_player_error));
        }
    }

    @Override
    public void onFullScreenChanged(boolean fullscreen) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onChromecastChanged(boolean connected) {
        // The cast controller (CastHelper) replaces the letterbox controls while casting.
        showMessage(null);
    }

    @Override
    public void onPaused(MediaInfo mediaInfo) {
        getDto().setPlayerState(2);
    }

    @Override
    public void onStopped(MediaInfo mediaInfo) {
        getDto().setPlayerState(0);
    }

    @Override
    public void onControlsDisplayed() {
    }

    @Override
    public void onControlsHidden() {
    }

    @Override
    public void onSegmentChanged(MediaInfo previous, MediaInfo next) {
    }

    static class ViewHolder {

        private final TextView message;
        private final View pip;
        private final ViewGroup castContainer;

        ViewHolder(View container) {
            message = container.findViewById(R.id.media_player_message);
            pip = container.findViewById(R.id.media_player_pip);
            castContainer = container.findViewById(R.id.media_player_cast_container);
        }
    }
}
