/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer), which no
 * registry serves: the view a player renders into. Written from its callers in this project. It
 * decodes nothing: its rendering view is a plain view sized to the video's aspect ratio.
 */
package ch.srg.mediaplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A container whose rendering view shows the video of the bound player. Its own height follows the
 * container aspect ratio when one is set (0 lets the layout decide). The rendering view is placed
 * inside by the scale mode and the video aspect ratio; other children cover the whole view.
 */
public class SRGMediaPlayerView extends FrameLayout {

    public enum ScaleMode {
        /** The whole video, centered, with bars where the ratios differ. */
        CENTER_INSIDE,
        /** The whole video, at the top. */
        TOP_INSIDE,
        /** The video fills the view and is cropped. */
        CENTER_CROP,
        /** The video is stretched to the view. */
        FIT
    }

    public interface AspectRatioListener {
        void onAspectRatioChanged(float videoAspectRatio, float containerAspectRatio, boolean isAutoScaled);
    }

    @NonNull
    private final View videoRenderingView;
    private float videoAspectRatio;
    private float containerAspectRatio;
    @NonNull
    private ScaleMode scaleMode = ScaleMode.CENTER_INSIDE;
    private boolean debugMode;
    @Nullable
    private AspectRatioListener aspectRatioListener;

    public SRGMediaPlayerView(Context context) {
        this(context, null);
    }

    public SRGMediaPlayerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SRGMediaPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoRenderingView = new View(context);
        videoRenderingView.setBackgroundColor(Color.BLACK);
        addView(videoRenderingView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @NonNull
    public View getVideoRenderingView() {
        return videoRenderingView;
    }

    /**
     * Width over height of the video, 0 when unknown (audio or nothing bound).
     */
    public void setVideoAspectRatio(float videoAspectRatio) {
        if (this.videoAspectRatio != videoAspectRatio) {
            this.videoAspectRatio = videoAspectRatio;
            requestLayout();
            notifyAspectRatioChanged();
        }
    }

    /**
     * The video ratio when known, otherwise the container ratio.
     */
    public float getActualVideoAspectRatio() {
        return videoAspectRatio > 0 ? videoAspectRatio : containerAspectRatio;
    }

    /**
     * Width over height the view takes, 0 to let the layout decide.
     */
    public void setContainerAspectRatio(float containerAspectRatio) {
        if (this.containerAspectRatio != containerAspectRatio) {
            this.containerAspectRatio = containerAspectRatio;
            requestLayout();
            notifyAspectRatioChanged();
        }
    }

    /**
     * Width over height the view takes; null, zero or an invalid ratio lets the layout decide.
     */
    public void setContainerAspectRatio(@Nullable Rational ratio) {
        float value = ratio != null ? ratio.floatValue() : 0;
        setContainerAspectRatio(Float.isNaN(value) || Float.isInfinite(value) ? 0 : value);
    }

    public float getContainerAspectRatio() {
        return containerAspectRatio;
    }

    /**
     * True when no container ratio is set, so the view size comes from the layout.
     */
    public boolean isAutoAspect() {
        return containerAspectRatio <= 0;
    }

    public void setScaleMode(@NonNull ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
        requestLayout();
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setAspectRatioListener(@Nullable AspectRatioListener aspectRatioListener) {
        this.aspectRatioListener = aspectRatioListener;
    }

    private void notifyAspectRatioChanged() {
        if (aspectRatioListener != null) {
            aspectRatioListener.onAspectRatioChanged(getActualVideoAspectRatio(), containerAspectRatio, isAutoAspect());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (containerAspectRatio > 0 && heightMode != MeasureSpec.EXACTLY
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width / containerAspectRatio);
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        if (videoAspectRatio <= 0 || width == 0 || height == 0 || scaleMode == ScaleMode.FIT) {
            videoRenderingView.layout(0, 0, width, height);
            return;
        }
        float viewRatio = (float) width / height;
        boolean fitWidth = scaleMode == ScaleMode.CENTER_CROP ? videoAspectRatio < viewRatio : videoAspectRatio > viewRatio;
        int videoWidth = fitWidth ? width : Math.round(height * videoAspectRatio);
        int videoHeight = fitWidth ? Math.round(width / videoAspectRatio) : height;
        int x = (width - videoWidth) / 2;
        int y = scaleMode == ScaleMode.TOP_INSIDE ? 0 : (height - videoHeight) / 2;
        videoRenderingView.layout(x, y, x + videoWidth, y + videoHeight);
    }
}
