/*
 * Extends the AppCompat text view with a custom font applied at construction, an optional factory
 * that rewrites compound drawables, and a tight layout used when font padding is off. In that mode
 * onMeasure and onDraw both call calculateTextParams, which fills the shared paint and bounds from
 * the current text, size and typeface. They then size the view to the glyph ink and draw the text
 * so its ink starts at the top-left corner. With font padding on, measuring and drawing stay with
 * the superclass.
 */
package ch.srf.android.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import ch.srf.android.Srf;
import ch.srf.android.component.util.CompoundDrawableFactory;

@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public class TextView extends AppCompatTextView {

    // Shared by onMeasure and onDraw; each of them refills paint and bounds through
    // calculateTextParams before using them.
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    private CompoundDrawableFactory compoundDrawableFactory;

    public TextView(Context context) {
        super(context);
        construct(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context, attrs);
    }

    protected void construct(Context context, AttributeSet attrs) {
        Srf.Configuration.getAssets().applyCustomFont(context, this, attrs);
    }

    public void setCompoundDrawableFactory(CompoundDrawableFactory compoundDrawableFactory) {
        this.compoundDrawableFactory = compoundDrawableFactory;
    }

    // When a factory is set, each side is passed through it together with this view and the
    // original drawable, which may be null, and the results replace the originals.
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(@Nullable Drawable left, @Nullable Drawable top, @Nullable Drawable right, @Nullable Drawable bottom) {
        if (null != compoundDrawableFactory) {
            final Drawable leftDrawable = compoundDrawableFactory.createLeftDrawable(this, left);
            final Drawable topDrawable = compoundDrawableFactory.createTopDrawable(this, top);
            final Drawable rightDrawable = compoundDrawableFactory.createRightDrawable(this, right);
            final Drawable bottomDrawable = compoundDrawableFactory.createBottomDrawable(this, bottom);
            super.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
        } else {
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (!getIncludeFontPadding()) {
            final String text = calculateTextParams();
            final int left = bounds.left;
            final int bottom = bounds.bottom;
            // Shifting bounds to the origin turns bottom into the ink height, so the baseline
            // lands at bounds.bottom - bottom = -top. For example, top -20, bottom 5 and left 2
            // give height 25, baseline y 20 and x -2, which puts the ink's top-left at (0, 0).
            bounds.offset(-bounds.left, -bounds.top);
            paint.setAntiAlias(true);
            paint.setColor(getCurrentTextColor());
            canvas.drawText(text, -left, bounds.bottom - bottom, paint);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!getIncludeFontPadding()) {
            calculateTextParams();
            // Width is the ink width plus one, and height runs from the ink top to the baseline
            // plus one, so parts of glyphs below the baseline are not counted.
            setMeasuredDimension(bounds.width() + 1, -bounds.top + 1);
        }
    }

    private String calculateTextParams() {
        final String text = getText().toString();
        final int textLength = text.length();
        paint.setTextSize(getTextSize());
        paint.setTypeface(getTypeface());
        paint.getTextBounds(text, 0, textLength, bounds);

        // Forcing right to left gives empty text zero ink width, so onMeasure then reports a width
        // of 1.
        if (textLength == 0) {
            bounds.right = bounds.left;
        }
        return text;
    }
}
