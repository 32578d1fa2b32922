/*
 * Shows and drives a remote playback session through a RemoteController passed in the fragment
 * arguments. The play, pause, stop, skip and exit buttons call the controller, and the
 * controller's listener callbacks update the buttons and the seek bar. The seek bar uses a 0 to
 * 100 scale. Remote progress moves it unless ignoreProgressChange is set, which is the case while
 * the user drags and when seeking is not allowed. checkLiveState caches the live flag, duration
 * and seek permission, and rebuilds the duration label and seek controls only when one of them
 * changes. The controller listener is set in onCreateView and cleared in onDestroyView.
 */
package ch.srf.android.media.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ch.srf.android.R;
import ch.srf.android.component.view.Glasspane;
import ch.srf.android.component.view.TextView;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.media.controller.RemoteController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Chromecast controller fragment.
 */
public class CastControllerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, RemoteController.Listener {


    /**
     * Read back from the arguments in onCreate, and the view callbacks use it without checks, so
     * the fragment has to be created through newInstance.
     */
    private RemoteController remoteController;

    /**
     * Created in onCreateView. Controller callbacks assume it is set, which holds while this
     * fragment is the registered listener.
     */
    private ViewHolder viewHolder;

    /**
     * Values last applied to the UI by checkLiveState; they are compared with the controller to
     * detect changes.
     */
    private long duration;
    private boolean isLive;
    private boolean isSeekAllowed;
    /**
     * False forces the next checkLiveState to rebuild. It is reset in onCreateView because fresh
     * views carry none of the earlier state.
     */
    private boolean liveStateApplied;

    /**
     * Seek bar value the user last set during the current drag; 0 marks no movement.
     */
    private int trackedProgress;
    /**
     * While true, remote progress updates leave the seek bar alone.
     */
    private boolean ignoreProgressChange;
    /**
     * When set, onStart removes this fragment instead of refreshing it.
     */
    private boolean disposeOnResume;

    /**
     * Creates a new fragment for given controller.
     *
     * @param remoteController the controller
     * @return a new fragment
     */
    public static CastControllerFragment newInstance(RemoteController remoteController) {
        Bundle arguments = new Bundle();
        // Stored as a Serializable and read back in onCreate under the same key.
        arguments.putSerializable("ch.srf.android.media.CONTROLLER", remoteController);

        CastControllerFragment fragment = new CastControllerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setDisposeOnResume(boolean disposeOnResume) {
        this.disposeOnResume = disposeOnResume;
    }

    protected void onMediaStarted() {
        setVisibility(viewHolder.btnPlay, View.GONE);
        // Without seek permission the stop button takes the pause button's place; both of them
        // call pause on the controller.
        if (!remoteController.isSeekAllowed()) {
            setVisibility(viewHolder.btnStop, View.VISIBLE);
        } else {
            setVisibility(viewHolder.btnPause, View.VISIBLE);
        }
        checkLiveState();
    }

    protected void onMediaStopped() {
        setVisibility(viewHolder.btnPlay, View.VISIBLE);
        if (!remoteController.isSeekAllowed()) {
            setVisibility(viewHolder.btnStop, View.GONE);
        } else {
            setVisibility(viewHolder.btnPause, View.GONE);
        }
        checkLiveState();
    }

    protected void checkPlayState() {
        if (remoteController.isPlaying()) {
            onMediaStarted();
        } else {
            onMediaStopped();
        }
    }

    /**
     * The UI is redone on the first call for a view and whenever the live flag, the duration or the
     * seek permission changed.
     * Repeated progress updates therefore cost nothing here.
     */
    protected void checkLiveState() {
        if (!liveStateApplied || isLive != remoteController.isLive() || duration != remoteController.getDuration() || isSeekAllowed != remoteController.isSeekAllowed()) {
            liveStateApplied = true;
            isLive = remoteController.isLive();
            duration = remoteController.getDuration();
            isSeekAllowed = remoteController.isSeekAllowed();

            // Non-seekable streams ignore remote progress, so the bar stays at the full position
            // set below.
            ignoreProgressChange = !isSeekAllowed;

            if (viewHolder.duration != null) {
                ResourceHelper resourceHelper = ContextUtil.getResourceHelper(requireContext());
                // Live streams show a fixed label. Otherwise the duration is formatted with the
                // pattern taken from resources.
                viewHolder.duration.setText(isLive ? resourceHelper.getString(R.string.media_player_cast_duration_live) : getFormattedDuration(resourceHelper.getString(R.string.media_player_cast_duration_format)));
            }

            if (isSeekAllowed) {
                if (viewHolder.seekBar != null) {
                    viewHolder.seekBar.setEnabled(true);
                }

                setVisibility(viewHolder.btnBackward, View.VISIBLE);
                setVisibility(viewHolder.btnForward, View.VISIBLE);
            } else {
                if (viewHolder.seekBar != null) {
                    viewHolder.seekBar.setProgress(100);
                    viewHolder.seekBar.setEnabled(false);
                }

                setVisibility(viewHolder.btnBackward, View.INVISIBLE);
                setVisibility(viewHolder.btnForward, View.INVISIBLE);
            }
        }
    }

    private String getFormattedDuration(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        // The duration in milliseconds is formatted as a time after the epoch in GMT, so the
        // device time zone has no effect. For example, 3725000 ms with an HH:mm:ss pattern reads
        // 01:02:05, and with an hour-of-day field 24 hours or more wrap around.
        formatter.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));

        return formatter.format(new Date(remoteController.getDuration()));
    }

    /**
     * Accepts null because any lookup in ViewHolder may return null; returns whether the view
     * existed.
     */
    private boolean setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            remoteController = (RemoteController) getArguments().get("ch.srf.android.media.CONTROLLER");
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (viewHolder != null) {
            ResourceHelper resourceHelper = ContextUtil.getResourceHelper(requireContext());
            // Only the bottom padding is set, from a dimension resource that is read again under
            // the new configuration.
            viewHolder.content.setPadding(viewHolder.content.getPaddingLeft(), viewHolder.content.getPaddingTop(), viewHolder.content.getPaddingRight(), (int) resourceHelper.getDimenAsPx(R.dimen.media_player_cast_center_adjusting));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ResourceHelper resourceHelper = ContextUtil.getResourceHelper(requireContext());

        viewHolder = new ViewHolder((ViewGroup) inflater.inflate(R.layout.srflib_fragment_media_player_cast, container, false));
        viewHolder.glasspane.setBlockNonAllowed(true);
        if (viewHolder.seekBar != null) {
            viewHolder.seekBar.setOnSeekBarChangeListener(this);
            // This 0 to 100 scale is what position.rel() is written into and what
            // onStopTrackingTouch turns back into a position.
            viewHolder.seekBar.setMax(100);
        }

        if (viewHolder.message != null) {
            viewHolder.message.setText(resourceHelper.getString(R.string.media_player_cast_message_stream, remoteController.getTitle(), remoteController.getDeviceName()));
        }

        if (viewHolder.btnExit != null) {
            viewHolder.btnExit.setOnClickListener(view -> remoteController.disconnect());
        }

        if (viewHolder.btnPlay != null) {
            viewHolder.btnPlay.setOnClickListener(view -> {
                // The buttons are switched right away rather than on the controller's state
                // callback.
                remoteController.play();
                onMediaStarted();

            });
        }

        if (viewHolder.btnForward != null) {
            // Skips 30000 ms forward from the current position: (4 + 2) * 5 * 1000.
            viewHolder.btnForward.setOnClickListener(view ->
                    remoteController.seek(remoteController.getCurrentPosition() + (4 + 2) * 5 * 1000));
        }

        if (viewHolder.btnBackward != null) {
            // Skips 10000 ms back; the raw sum is passed on, so it can be negative near the start.
            viewHolder.btnBackward.setOnClickListener(view ->
                    remoteController.seek(remoteController.getCurrentPosition() + (-2) * 5 * 1000));
        }

        if (viewHolder.btnPause != null) {
            viewHolder.btnPause.setOnClickListener(view -> {
                remoteController.pause();
                onMediaStopped();
            });
        }

        if (viewHolder.btnStop != null) {
            viewHolder.btnStop.setOnClickListener(view -> {
                remoteController.pause();
                onMediaStopped();
            });
        }

        if (viewHolder.seekBar != null) {
            viewHolder.seekBar.setOnSeekBarChangeListener(this);
        }

        remoteController.setListener(this);

        // Forces a full rebuild for the new views before checkPlayState picks the buttons.
        liveStateApplied = false;
        checkLiveState();
        checkPlayState();

        return viewHolder.container;
    }

    @Override
    public void onDestroyView() {
        // Stops controller callbacks from reaching a fragment whose views are gone.
        remoteController.setListener(null);
        super.onDestroyView();
    }

    @Override
    public void onProgressChange(RemoteController.Position position) {
        if (ignoreProgressChange) {
            return;
        }
        // A rel() of 40 puts the bar at 40 of 100. checkLiveState then applies any live, duration
        // or seek permission change seen with this update.
        viewHolder.seekBar.setProgress(position.rel());
        checkLiveState();
    }

    @Override
    public void onStateChanged() {
        checkPlayState();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            trackedProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging suspends remote updates so they do not move the thumb under the finger.
        ignoreProgressChange = true;
        trackedProgress = 0;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (trackedProgress != 0) {
            // Turns percent back into milliseconds: a duration of 600000 and progress 25 gives
            // 150000. Remote updates resume only once the seek's result arrives.
            long pos = (long) (remoteController.getDuration() * (trackedProgress / 100d));
            remoteController.seek(pos).then(r -> {
                ignoreProgressChange = false;
            });
        } else {
            // A drag with no movement, or one that ends on 0, sends no seek and resumes updates at
            // once.
            ignoreProgressChange = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = requireActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // The removal is committed from onStart, so the fragment leaves as soon as it is started
        // again.
        if (disposeOnResume) {
            fragmentManager.beginTransaction().remove(this).commit();
        } else {
            checkPlayState();
        }
    }

    /**
     * Looks up every control once per inflated layout. A lookup returns null when the layout lacks
     * its id, which is why most callers check each view before use.
     */
    static class ViewHolder {

        private final ViewGroup container;
        private final TextView message;
        private final TextView duration;

        private final View content;
        private final Glasspane glasspane;

        private final View btnExit;
        private final View btnPlay;
        private final View btnPause;
        private final View btnStop;
        private final View btnForward;
        private final View btnBackward;
        private final SeekBar seekBar;

        ViewHolder(ViewGroup container) {
            this.container = container;

            content = container.findViewById(R.id.media_player_cast_content_container);
            glasspane = container.findViewById(R.id.media_player_cast_glasspane);
            message = container.findViewById(R.id.media_player_cast_message);
            duration = container.findViewById(R.id.media_player_cast_duration);

            btnExit = container.findViewById(R.id.media_player_cast_exit);
            btnPlay = container.findViewById(R.id.media_player_cast_play);
            btnPause = container.findViewById(R.id.media_player_cast_pause);
            btnStop = container.findViewById(R.id.media_player_cast_stop);
            btnForward = container.findViewById(R.id.media_player_cast_forward);
            btnBackward = container.findViewById(R.id.media_player_cast_backward);
            seekBar = container.findViewById(R.id.media_player_cast_seek);
        }
    }
}
