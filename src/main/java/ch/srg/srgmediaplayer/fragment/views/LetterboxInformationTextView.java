/*
 * Shows a text banner that listens to a letterbox controller and briefly expands to show a message
 * when playback of a segment is blocked or a live broadcast ends, then collapses after a delay.
 * The listener is registered when a controller is set and on each attach to a window, and it is
 * removed on detach. displayTemporarily drives expand and collapse through AnimationUtils and one
 * reusable runnable posted on the view.
 */
package ch.srg.srgmediaplayer.fragment.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.AnimationUtils;
import ch.srg.srgmediaplayer.fragment.utils.LawyerUtils;

public class LetterboxInformationTextView extends AppCompatTextView implements SRGLetterboxController.Listener {

    @Nullable
    private SRGLetterboxController letterboxController;

    private Runnable delayedCollapseRunnable;

    public LetterboxInformationTextView(@NonNull Context context) {
        this(context, null);
    }

    public LetterboxInformationTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public LetterboxInformationTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout editor shows a sample message. At runtime the banner stays hidden until a
        // message arrives.
        if (isInEditMode()) {
            setVisibility(VISIBLE);
            setText("Letterbox Information message!");
        } else {
            setVisibility(GONE);
        }

        // One runnable instance is kept so that removeCallbacks can cancel a pending collapse when
        // a newer message restarts the timer.
        delayedCollapseRunnable = () -> AnimationUtils.collapse(LetterboxInformationTextView.this);
    }


    public void setLetterboxController(@Nullable SRGLetterboxController letterboxController) {
        // On leaving the previous controller, passing null text takes the collapse branch, so that
        // controller's message does not stay on screen.
        if (this.letterboxController != null) {
            this.letterboxController.unregisterListener(this);
            displayTemporarily(null);
        }

        this.letterboxController = letterboxController;

        // Registering here covers a view that is already attached. Detaching unregisters but keeps
        // the reference, so a later attach registers the view again with the same controller.
        if (this.letterboxController != null) {
            this.letterboxController.registerListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (letterboxController != null) {
            letterboxController.registerListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (letterboxController != null) {
            letterboxController.unregisterListener(this);
        }
    }

    @Override
    public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController, SRGMediaPlayerController.Event event, String url, @Nullable MediaComposition mediaComposition) {
        // Only the two blocking event types produce a message, and LawyerUtils turns the event's
        // blocking reason into text. All other events are ignored.
        switch (event.type) {
            case SEGMENT_SKIPPED_BLOCKED:
            case SEGMENT_USER_SEEK_BLOCKED:
                displayTemporarily(LawyerUtils.getBlockingReason(event.blockingReason, getContext()));
                break;
        }
    }

    @Override
    public void onLiveMediaCompleted(@NonNull SRGLetterboxController controller, String url) {
        displayTemporarily(getResources().getString(R.string.LIVE_BROADCAST_ENDED));
    }

    /**
     * timeShown is in milliseconds, as postDelayed expects. A non-empty text cancels any pending
     * collapse and posts a new one, so messages at 0 and 2000 ms with the default 3000 ms collapse
     * at 5000 ms. The banner expands only when it is not already visible. Null or empty text
     * collapses it right away.
     */
    public void displayTemporarily(@Nullable String text, long timeShown) {
        setText(text);
        if (!TextUtils.isEmpty(text)) {
            removeCallbacks(delayedCollapseRunnable);
            if (getVisibility() != View.VISIBLE) {
                AnimationUtils.expand(this);
            }
            postDelayed(delayedCollapseRunnable, timeShown);
        } else {
            AnimationUtils.collapse(this);
        }
    }

    public void displayTemporarily(@Nullable String text) {
        // The default display time is three seconds.
        displayTemporarily(text, 3_000);
    }
}
