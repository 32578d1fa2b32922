package ch.srf.android.component.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Factory class for creating components drawable.
 * <p>
 * The different drawable side is determined by the gravities.
 * If the drawable subclass of {@link AbstractCompoundDrawable} the implementation shows the
 * drawable appropriately on the specified side (eg. bigger than single line)
 */
public class CompoundDrawableFactory {

    /**
     * Only Gravity.TOP or Gravity.BOTTOM wraps the drawable. Any other value, including the
     * default 0, leaves the drawable as it is.
     */
    private int leftGravity;
    private int rightGravity;
    private int topGravity;
    private int bottomGravity;

    public void setLeftGravity(int leftGravity) {
        this.leftGravity = leftGravity;
    }

    public void setRightGravity(int rightGravity) {
        this.rightGravity = rightGravity;
    }

    public void setTopGravity(int topGravity) {
        this.topGravity = topGravity;
    }

    public void setBottomGravity(int bottomGravity) {
        this.bottomGravity = bottomGravity;
    }

    /**
     * Creates the compound drawable for the left side according to its gravity
     *
     * @param view     the view to bootstrap context
     * @param drawable the drawable to align to parent view
     * @return the newly generated wrapper or the drawable itself
     */
    public Drawable createLeftDrawable(View view, Drawable drawable) {
        // Left and right also go through the vertical path, so their gravity moves the drawable up
        // or down, never sideways.
        return createCompoundDrawableVertical(view, drawable, leftGravity);
    }

    /**
     * Creates the compound drawable for the top side according to its gravity
     *
     * @param view     the view to bootstrap context
     * @param drawable the drawable to align to parent view
     * @return the newly generated wrapper or the drawable itself
     */
    public Drawable createTopDrawable(View view, Drawable drawable) {
        return createCompoundDrawableVertical(view, drawable, topGravity);
    }

    /**
     * Creates the compound drawable for the right side according to its gravity
     *
     * @param view     the view to bootstrap context
     * @param drawable the drawable to align to parent view
     * @return the newly generated wrapper or the drawable itself
     */
    public Drawable createRightDrawable(View view, Drawable drawable) {
        return createCompoundDrawableVertical(view, drawable, rightGravity);
    }

    /**
     * Creates the compound drawable for the bottom side according to its gravity
     *
     * @param view     the view to bootstrap context
     * @param drawable the drawable to align to parent view
     * @return the newly generated wrapper or the drawable itself
     */
    public Drawable createBottomDrawable(View view, Drawable drawable) {
        return createCompoundDrawableVertical(view, drawable, bottomGravity);
    }

    /**
     * Creates a compound drawable from the specified gravity
     *
     * @param view    the view to bootstrap context
     * @param drawable the drawable to align as compound
     * @param gravity  the gravity the mode of operation
     * @return the newly generated wrapper
     */
    protected Drawable createCompoundDrawableVertical(View view, @Nullable Drawable drawable, int gravity) {
        // Generate the compound if selected
        if (drawable != null) {
            Context context = view.getContext();
            // The gravity is compared for exact equality, so a combined value such as TOP | START
            // does not match and the drawable is returned unwrapped.
            if (gravity == Gravity.TOP) {
                return new CompoundDrawableTop(context.getResources(), drawable);
            } else if (gravity == Gravity.BOTTOM) {
                return new CompoundDrawableBottom(context.getResources(), drawable);
            }
        }

        // A null drawable comes back as null, and an unmatched gravity returns the same instance
        // that was passed in.
        return drawable;
    }

    /**
     * Vertical version of the compound drawable.
     * <p>
     * Vertically it is possible to position the compound on top or at the bottom.
     * Horizontally it will be sticked to the edge.
     */
    abstract static class AbstractCompoundDrawable extends BitmapDrawable {

        private Drawable source;

        AbstractCompoundDrawable(Resources resources, Drawable source) {
            // The source must be a BitmapDrawable. Any other drawable type fails this cast with a
            // ClassCastException.
            super(resources, ((BitmapDrawable) source).getBitmap());
            this.source = source;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getIntrinsicWidth() {
            // The size is reported from the source, so the TextView reserves the same space as it
            // would for the unwrapped drawable.
            return source.getIntrinsicWidth();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getIntrinsicHeight() {
            return source.getIntrinsicHeight();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void draw(@NonNull Canvas canvas) {
            // Save and restore keep the translation from leaking into whatever the view draws next
            // on the same canvas.
            canvas.save();
            canvas.translate(
                getTranslateX(getIntrinsicWidth(), canvas.getWidth()),
                getTranslateY(getIntrinsicHeight(), canvas.getHeight(), calculateActualLineHeight()));
            super.draw(canvas);
            canvas.restore();
        }

        /**
         * Calculates the single line height if the callback is instance of {@link TextView}
         *
         * @return the single line height
         */
        private int calculateActualLineHeight() {
            // The TextView a compound drawable is attached to is its callback. With any other
            // callback the result is 0, and no line adjustment is made.
            if (getCallback() instanceof TextView) {
                TextView textView = (TextView) getCallback();
                int measuredHeight = textView.getMeasuredHeight();
                // This estimates the line count by rounding, e.g. a height of 130 with a line
                // height of 44 gives 2.95, so 3 lines of 43. The view must already be measured to
                // at least half a line, or lines rounds to 0 and the division throws
                // ArithmeticException.
                int lines = (int) Math.round((double) measuredHeight / textView.getLineHeight());
                return measuredHeight / lines;
            }

            return 0;
        }

        /**
         * Returns the drawable shift on the x axis.
         *
         * @param drawableWidth absolute drawable width
         * @param canvasWidth   absolute canvas width
         * @return the x shift
         */
        protected abstract int getTranslateX(int drawableWidth, int canvasWidth);

        /**
         * Returns the drawable shift on the y axis.
         *
         * @param drawableHeight    absolute drawable height
         * @param canvasHeight      absolute canvas height
         * @param actualLineHeight  absolute single line height or 0 if unspecified
         * @return the y shift
         */
        protected abstract int getTranslateY(int drawableHeight, int canvasHeight, int actualLineHeight);
    }

    /**
     * The drawable which operates like on vertical top.
     * It means the drawable is translated towards on top
     */
    static class CompoundDrawableTop extends AbstractCompoundDrawable {

        /**
         * Constructor
         *
         * @param resources the application resource for context retrieval
         * @param source the source drawable
         */
        CompoundDrawableTop(Resources resources, Drawable source) {
            super(resources, source);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int getTranslateX(int drawableWidth, int canvasWidth) {
            // The drawable is never shifted horizontally and stays at its edge.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int getTranslateY(int drawableHeight, int canvasHeight, int actualLineHeight) {
            // This shifts up by half the canvas, back down by half the drawable, then down by half
            // of any spare line height so the drawable sits centered on the first line. Canvas
            // 120, drawable 24, line 40 gives -60 + 12 + 8 = -40.
            return -(canvasHeight / 2) + (drawableHeight / 2) + (actualLineHeight > drawableHeight ? (actualLineHeight - drawableHeight) / 2 : 0);
        }
    }

    /**
     * The drawable which operates like on vertical bottom.
     * It means the drawable is translated towards bottom
     */
    static class CompoundDrawableBottom extends AbstractCompoundDrawable {

        /**
         * Constructor
         *
         * @param resources the application resource for context retrieval
         * @param source the source drawable
         */
        CompoundDrawableBottom(Resources resources, Drawable source) {
            super(resources, source);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int getTranslateX(int drawableWidth, int canvasWidth) {
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int getTranslateY(int drawableHeight, int canvasHeight, int actualLineHeight) {
            // This mirrors the top case toward the bottom. Canvas 120, drawable 24, line 40 gives
            // 60 - 12 - 8 = 40.
            return (canvasHeight / 2) - (drawableHeight / 2) - (actualLineHeight > drawableHeight ? (actualLineHeight - drawableHeight) / 2 : 0);
        }
    }
}
