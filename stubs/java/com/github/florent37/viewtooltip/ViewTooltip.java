/*
 * Stand-in for ViewTooltip (com.github.florent37.viewtooltip), which no registry serves: a bubble
 * with an arrow, shown over an activity next to one of its views, with a text or a custom content
 * view. Written from its callers in this project (TooltipBuilder).
 */
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Collects the look of a tooltip; show() adds it to the activity's window, close() removes it
 * (faded), clickToHide closes it on a tap, autoHide after a duration. The display and hide
 * listeners are told once per shown tooltip.
 */
public class ViewTooltip {

    private static final long FADE_DURATION = 200L;

    private final Activity activity;
    private final View target;
    @Nullable
    private View customView;
    @Nullable
    private String text;
    private int color = Color.DKGRAY;
    @Nullable
    private Integer textColor;
    private Position position = Position.TOP;
    private boolean autoHide;
    private long autoHideDuration;
    private boolean clickToHide;
    private int corner;
    private int arrowWidth;
    private int arrowHeight;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean withShadow = true;
    private int distanceWithView;
    @Nullable
    private ListenerDisplay listenerDisplay;
    @Nullable
    private ListenerHide listenerHide;
    @Nullable
    private TooltipView tooltipView;

    private ViewTooltip(@NonNull Activity activity, @NonNull View target) {
        this.activity = activity;
        this.target = target;
    }

    public static ViewTooltip on(@NonNull Activity activity, @NonNull View view) {
        return new ViewTooltip(activity, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.autoHideDuration = duration;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    /**
     * @param corner radius of the bubble's corners, in pixels
     */
    public ViewTooltip corner(int corner) {
        this.corner = corner;
        return this;
    }

    public ViewTooltip arrowHeight(int arrowHeight) {
        this.arrowHeight = arrowHeight;
        return this;
    }

    public ViewTooltip arrowWidth(int arrowWidth) {
        this.arrowWidth = arrowWidth;
        return this;
    }

    /**
     * Space between the bubble's border and its content, in pixels.
     */
    public ViewTooltip padding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        return this;
    }

    /**
     * The side of the target view the tooltip is shown on.
     */
    public ViewTooltip position(@NonNull Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip withShadow(boolean withShadow) {
        this.withShadow = withShadow;
        return this;
    }

    /**
     * Gap between the arrow's tip and the target view, in pixels.
     */
    public ViewTooltip distanceWithView(int distance) {
        this.distanceWithView = distance;
        return this;
    }

    /**
     * Content of the bubble instead of the default text view; a text set with text() goes into it
     * when it is a TextView.
     */
    public ViewTooltip customView(@Nullable View customView) {
        this.customView = customView;
        return this;
    }

    /**
     * Colour of the bubble.
     */
    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ViewTooltip text(@Nullable String text) {
        this.text = text;
        return this;
    }

    public ViewTooltip onDisplay(@Nullable ListenerDisplay listener) {
        this.listenerDisplay = listener;
        return this;
    }

    public ViewTooltip onHide(@Nullable ListenerHide listener) {
        this.listenerHide = listener;
        return this;
    }

    /**
     * Adds a new bubble to the activity's window, next to the target view.
     */
    public TooltipView show() {
        final TooltipView view = new TooltipView(activity);
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.post(view::place);
        tooltipView = view;
        if (autoHide) {
            view.postDelayed(view::close, autoHideDuration);
        }
        // The display listener is told at once here, before the bubble is placed, and the bubble
        // appears without animation; the library's tooltip fades in and tells the listener when
        // that animation ends.
        if (listenerDisplay != null) {
            listenerDisplay.onDisplay(view);
        }
        return view;
    }

    /**
     * Fades the bubble shown last out and removes it.
     */
    public void close() {
        if (tooltipView != null) {
            tooltipView.close();
        }
    }

    public enum Position {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    public interface ListenerDisplay {
        void onDisplay(View view);
    }

    public interface ListenerHide {
        void onHide(View view);
    }

    /**
     * The bubble: the content view inside a rounded rectangle with an arrow towards the target.
     */
    public class TooltipView extends FrameLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF bubble = new RectF();
        private boolean removed;

        TooltipView(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            if (withShadow) {
                setElevation(4 * context.getResources().getDisplayMetrics().density);
            }
            setPadding(paddingLeft + (position == Position.RIGHT ? arrowHeight : 0),
                    paddingTop + (position == Position.BOTTOM ? arrowHeight : 0),
                    paddingRight + (position == Position.LEFT ? arrowHeight : 0),
                    paddingBottom + (position == Position.TOP ? arrowHeight : 0));

            View content = customView;
            if (content == null) {
                // The default text view keeps the theme's text colour in this stub; the library's
                // tooltip makes its default text white.
                content = new TextView(context);
            }
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            if (content instanceof TextView) {
                if (text != null) {
                    ((TextView) content).setText(text);
                }
                if (textColor != null) {
                    ((TextView) content).setTextColor(textColor);
                }
            }
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (clickToHide) {
                setOnClickListener(v -> close());
            }
        }

        /**
         * Puts the bubble next to the target, inside the window.
         */
        void place() {
            if (removed || !(getParent() instanceof View)) {
                return;
            }
            final int[] parentLocation = new int[2];
            final int[] targetLocation = new int[2];
            ((View) getParent()).getLocationOnScreen(parentLocation);
            target.getLocationOnScreen(targetLocation);
            final float left = targetLocation[0] - parentLocation[0];
            final float top = targetLocation[1] - parentLocation[1];
            float x;
            float y;
            switch (position) {
                case LEFT:
                    x = left - getWidth() - distanceWithView;
                    y = top + (target.getHeight() - getHeight()) / 2f;
                    break;
                case RIGHT:
                    x = left + target.getWidth() + distanceWithView;
                    y = top + (target.getHeight() - getHeight()) / 2f;
                    break;
                case BOTTOM:
                    x = left + (target.getWidth() - getWidth()) / 2f;
                    y = top + target.getHeight() + distanceWithView;
                    break;
                case TOP:
                default:
                    x = left + (target.getWidth() - getWidth()) / 2f;
                    y = top - getHeight() - distanceWithView;
                    break;
            }
            final View parent = (View) getParent();
            setX(Math.max(0f, Math.min(x, parent.getWidth() - getWidth())));
            setY(Math.max(0f, Math.min(y, parent.getHeight() - getHeight())));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float w = getWidth();
            final float h = getHeight();
            bubble.set(position == Position.RIGHT ? arrowHeight : 0,
                    position == Position.BOTTOM ? arrowHeight : 0,
                    w - (position == Position.LEFT ? arrowHeight : 0),
                    h - (position == Position.TOP ? arrowHeight : 0));
            path.reset();
            path.addRoundRect(bubble, corner, corner, Path.Direction.CW);
            if (arrowHeight > 0 && arrowWidth > 0) {
                final float half = arrowWidth / 2f;
                switch (position) {
                    case LEFT:
                        path.moveTo(bubble.right, h / 2f - half);
                        path.lineTo(w, h / 2f);
                        path.lineTo(bubble.right, h / 2f + half);
                        break;
                    case RIGHT:
                        path.moveTo(bubble.left, h / 2f - half);
                        path.lineTo(0, h / 2f);
                        path.lineTo(bubble.left, h / 2f + half);
                        break;
                    case BOTTOM:
                        path.moveTo(w / 2f - half, bubble.top);
                        path.lineTo(w / 2f, 0);
                        path.lineTo(w / 2f + half, bubble.top);
                        break;
                    case TOP:
                    default:
                        path.moveTo(w / 2f - half, bubble.bottom);
                        path.lineTo(w / 2f, h);
                        path.lineTo(w / 2f + half, bubble.bottom);
                        break;
                }
                path.close();
            }
            canvas.drawPath(path, paint);
            super.onDraw(canvas);
        }

        /**
         * Fades out, then removes the bubble.
         */
        public void close() {
            if (removed) {
                return;
            }
            animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(this::removeNow).start();
        }

        /**
         * Removes the bubble at once.
         */
        public void removeNow() {
            if (removed) {
                return;
            }
            removed = true;
            animate().cancel();
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (listenerHide != null) {
                listenerHide.onHide(this);
            }
        }
    }
}
