/*
 * Displays a letterbox controller's playback. While attached, the view listens to the controller,
 * binds the media player engine when the controller reports it connected, and unbinds it on
 * disconnect or detach. An image view layered over the video shows the chapter image, or a default
 * drawable, until the first frame is rendered. The screen-on flag is recomputed from the
 * KeepScreenOn mode whenever the controller, the mode or the playback state changes.
 */
package ch.srg.srgmediaplayer.fragment.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.mediaplayer.SRGMediaPlayerController;
import ch.srg.mediaplayer.SRGMediaPlayerView;
import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxDependencies;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * The player view of a letterbox controller: binds the controller's engine to itself while
 * attached, shows the media's image until the first video frame (always for audio) and keeps the
 * screen on as asked.
 */
public class LetterboxPlayerView extends SRGMediaPlayerView implements SRGLetterboxController.Listener {

    /**
     * NEVER clears the screen-on flag, ALWAYS sets it, and WHEN_PLAYING follows the controller's
     * isPlaying.
     */
    public enum KeepScreenOn {
        NEVER, WHEN_PLAYING, ALWAYS
    }

    @NonNull
    private final ImageView placeholderView;
    @Nullable
    private SRGLetterboxController letterboxController;
    @NonNull
    private KeepScreenOn keepScreenOn = KeepScreenOn.WHEN_PLAYING;
    @Nullable
    private String placeholderUrl;
    /**
     * Mirrors window attachment, so a controller set while detached is only registered once
     * onAttachedToWindow runs.
     */
    private boolean attached;

    public LetterboxPlayerView(Context context) {
        this(context, null);
    }

    public LetterboxPlayerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterboxPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        placeholderView = new ImageView(context);
        placeholderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        placeholderView.setImageResource(R.drawable.player_placeholder);
        // Inserted at child index 1, above the child at index 0 and beneath any child added later;
        // CENTER_CROP fills the view without distortion.
        addView(placeholderView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLetterboxController(@Nullable SRGLetterboxController letterboxController) {
        // Setting the same controller again does nothing, which avoids registering this view
        // twice.
        if (this.letterboxController == letterboxController) {
            return;
        }
        if (this.letterboxController != null) {
            // The old controller loses both its listener and its engine binding before the
            // reference is replaced.
            disconnect(this.letterboxController);
        }
        this.letterboxController = letterboxController;
        // The image is shown again until the new controller's video renders a frame.
        placeholderView.setVisibility(VISIBLE);
        if (attached && letterboxController != null) {
            letterboxController.registerListener(this);
        }
        updateKeepScreenOn();
    }

    @Nullable
    public SRGLetterboxController getLetterboxController() {
        return letterboxController;
    }

    private void disconnect(@NonNull SRGLetterboxController controller) {
        controller.unregisterListener(this);
        SRGMediaPlayerController player = controller.getMediaPlayerController();
        if (player != null) {
            player.unbindFromMediaPlayerView(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (letterboxController != null) {
            letterboxController.registerListener(this);
        }
        updateKeepScreenOn();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (letterboxController != null) {
            // The controller reference is kept, so reattaching registers the view again.
            disconnect(letterboxController);
        }
    }

    public void setKeepScreenOn(@NonNull KeepScreenOn keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        updateKeepScreenOn();
    }

    private void updateKeepScreenOn() {
        switch (keepScreenOn) {
            case ALWAYS:
                // These calls resolve to the boolean View.setKeepScreenOn, not to this class's
                // enum overload, so they do not recurse.
                setKeepScreenOn(true);
                break;
            case WHEN_PLAYING:
                setKeepScreenOn(letterboxController != null && letterboxController.isPlaying());
                break;
            default:
                setKeepScreenOn(false);
                break;
        }
    }

    /**
     * The image shown until the video starts.
     */
    public void setDefaultPlaceholderUrl(@Nullable String url) {
        // TextUtils.equals treats two nulls as equal, so repeating the same image, or repeating
        // none, costs nothing.
        if (TextUtils.equals(placeholderUrl, url)) {
            return;
        }
        placeholderUrl = url;
        if (url == null) {
            // Clearing cancels any pending load, so a late image cannot replace the default
            // drawable.
            Glide.with(placeholderView).clear(placeholderView);
            placeholderView.setImageResource(R.drawable.player_placeholder);
            return;
        }
        // The URL goes through the shared URL decorator before it is loaded.
        String decorated = SRGLetterboxDependencies.getInstance().getUrlDecorator().getUrl(url, 0);
        // The default drawable shows while loading and stays if the load fails.
        Glide.with(placeholderView)
                .load(decorated)
                .apply(new RequestOptions().placeholder(R.drawable.player_placeholder).error(R.drawable.player_placeholder).centerCrop())
                .into(placeholderView);
    }

    @Override
    public void onMediaPlayerConnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
        mediaPlayerController.bindToMediaPlayerView(this);
        // Bound to a video already showing frames (a view created again): no placeholder.
        MediaComposition mediaComposition = controller.getMediaComposition();
        Chapter chapter = mediaComposition != null ? mediaComposition.findChapter(controller.getUrn()) : null;
        // Only a READY engine with a video chapter hides the image here. Audio chapters, other
        // states or an unknown chapter keep it until FIRST_FRAME_RENDERED arrives.
        if (mediaPlayerController.getState() == SRGMediaPlayerController.State.READY && chapter != null && !chapter.isAudio()) {
            placeholderView.setVisibility(GONE);
        }
        updateKeepScreenOn();
    }

    @Override
    public void onMediaPlayerDisconnected(@NonNull SRGLetterboxController controller, @NonNull SRGMediaPlayerController mediaPlayerController) {
        mediaPlayerController.unbindFromMediaPlayerView(this);
        // Shown again because the view is no longer bound to an engine.
        placeholderView.setVisibility(VISIBLE);
        updateKeepScreenOn();
    }

    @Override
    public void onMediaCompositionLoaded(@NonNull SRGLetterboxController controller, @NonNull MediaComposition mediaComposition) {
        // Falls back to the main chapter when none matches the controller's URN.
        Chapter chapter = mediaComposition.findChapter(controller.getUrn());
        if (chapter == null) {
            chapter = mediaComposition.findMainChapter();
        }
        setDefaultPlaceholderUrl(chapter.getImageUrl());
    }

    @Override
    public void onMediaPlayerEvent(@NonNull SRGLetterboxController controller, SRGMediaPlayerController mediaPlayerController,
                                   SRGMediaPlayerController.Event event, String urn, @Nullable MediaComposition mediaComposition) {
        switch (event.type) {
            // Only the first rendered frame hides the image; it becomes visible again on a
            // controller change or a disconnect.
            case FIRST_FRAME_RENDERED:
                placeholderView.setVisibility(GONE);
                break;
            // These events only recompute the screen-on flag, which matters in WHEN_PLAYING mode.
            case STATE_CHANGE:
            case PLAYING_STATE_CHANGE:
            case MEDIA_COMPLETED:
                updateKeepScreenOn();
                break;
            default:
                break;
        }
    }
}
