/*
 * A RelativeLayout that sizes itself from an aspect ratio and a minimum height read from XML.
 * Every constructor reads these attributes, and onMeasure rewrites the measure specs before the
 * normal layout pass.
 */
package ch.srf.android.component.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ch.srf.android.R;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;

public class RelativeLayout extends android.widget.RelativeLayout {

    private float aspectRatioWidth;
    private float aspectRatioHeight;
    private int minHeight;

    public RelativeLayout(Context context) {
        super(context);
        // A null attribute set is read as well. Values the theme does not supply fall back to 0,
        // which turns each rule off.
        onConstruct(context, null);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context, attrs);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onConstruct(context, attrs);
    }

    @TargetApi(21)
    public RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        onConstruct(context, attrs);
    }

    protected void onConstruct(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.View, 0, 0);
        this.aspectRatioWidth = (Float) Functions.uncheckedException(() -> a.getFloat(R.styleable.View_aspectRatioWidth, 0), "failed to get attribute: aspectRatioWidth", LogHelper.WARN, Float.class);
        this.aspectRatioHeight = (Float) Functions.uncheckedException(() -> a.getFloat(R.styleable.View_aspectRatioHeight, 0), "failed to get attribute: aspectRatioHeight", LogHelper.WARN);
        this.minHeight = (Integer) Functions.uncheckedException(() -> (int) a.getDimension(R.styleable.View_minHeight, 0), "failed to get attribute: minHeight", LogHelper.WARN, Integer.class);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The width ratio wins when both ratios are set: a 300 px height with ratio 0.75 gives an
        // exact width of 225 px. Otherwise the height becomes the width times aspectRatioHeight,
        // so 600 px times 0.5 gives 300 px.
        if (this.aspectRatioWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * aspectRatioWidth), MeasureSpec.EXACTLY);
        }
        else if (this.aspectRatioHeight > 0) {
            height = (int) (width * aspectRatioHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        // Tests the derived height, or the incoming one in the width-ratio case. A result below
        // minHeight is replaced by an exact minHeight spec.
        if(this.minHeight > 0 && height < this.minHeight)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.minHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
