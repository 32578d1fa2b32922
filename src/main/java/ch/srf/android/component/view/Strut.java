/*
 * An otherwise empty view whose width can be a fraction of the width it is offered, read from the
 * percentageWidth attribute.
 */
package ch.srf.android.component.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import ch.srf.android.R;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;

public class Strut extends View {

    private float percentageWidth;

    public Strut(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context, attrs);
    }

    public Strut(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onConstruct(context, attrs);
    }

    @TargetApi(21)
    public Strut(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        onConstruct(context, attrs);
    }

    protected void onConstruct(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Strut, 0, 0);
        // The value is used as a fraction, not a percent, so 0.25 means a quarter.
        this.percentageWidth = (Float) Functions.uncheckedException(() -> a.getFloat(R.styleable.Strut_percentageWidth, 0), "failed to get attribute: percentageWidth", LogHelper.WARN);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Rounds the width times the fraction into an exact spec, so 1080 px times 0.25 gives 270
        // px. At 0 or below, the incoming width spec passes through unchanged, and the height spec
        // is never altered.
        super.onMeasure(this.percentageWidth > 0 ? MeasureSpec.makeMeasureSpec(Math.round(width * percentageWidth), MeasureSpec.EXACTLY) : widthMeasureSpec, heightMeasureSpec);
    }
}
