/*
 * An image view that sizes itself from an aspect ratio or a minimum height, tints its content with
 * an overlay color, and reports changes to listeners. The attribute constructors read srcRef, the
 * two ratios, the overlay color and the minimum height from XML. onMeasure turns these into exact
 * measure specs, while setImageBitmap and onMeasure publish "imageBitmap" and "measuredDimension"
 * events through a PropertyChangeSupport.
 */
package ch.srf.android.component.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import ch.srf.android.R;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.XmlAttribute;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ImageView extends AppCompatImageView {

    private float aspectRatioWidth;
    private float aspectRatioHeight;
    private int minHeight;
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private int overlayColor;

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onConstruct(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onConstruct(context, attrs);
    }

    protected void onConstruct(Context context, AttributeSet attrs) {
        // Each read goes through Functions.uncheckedException with a message and the WARN level.
        // The typed array is recycled only after all reads, since the lambdas still use it.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.View, 0, 0);
        Functions.uncheckedException(() -> {
            Drawable drawable = (Drawable) XmlAttribute.SRC_REF.from(attrs).in(context).get();
            if (drawable != null) {
                setImageDrawable(drawable);
            }
        }, "failed to get attribute: srcRef", LogHelper.WARN);
        this.aspectRatioWidth = (Float) Functions.uncheckedException(() -> a.getFloat(R.styleable.View_aspectRatioWidth, 0), "failed to get attribute: aspectRatioWidth", LogHelper.WARN, Float.class);
        this.aspectRatioHeight = (Float) Functions.uncheckedException(() -> a.getFloat(R.styleable.View_aspectRatioHeight, 0), "failed to get attribute: aspectRatioHeight", LogHelper.WARN, Float.class);
        // A value of -1 means no overlay, and onDraw tests for exactly that value.
        this.overlayColor = (Integer) Functions.uncheckedException(() -> a.getColor(R.styleable.View_overlayColor, -1), "failed to get attribute: overlayColor", LogHelper.WARN, Integer.class);
        this.minHeight = (Integer) Functions.uncheckedException(() -> (int) a.getDimension(R.styleable.View_minHeight, 0), "failed to get attribute: minHeight", LogHelper.WARN, Integer.class);
        a.recycle();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // With null as the old value the event fires on every call, null bitmaps included.
        propertyChangeSupport.firePropertyChange("imageBitmap", null, bm);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The width ratio wins when both ratios are set: a 200 px height with aspectRatioWidth 1.5
        // forces an exact width of 300 px. Otherwise aspectRatioHeight scales the width, so 400 px
        // times 0.5 gives a height of 200 px.
        if (this.aspectRatioWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * aspectRatioWidth), MeasureSpec.EXACTLY);
        }
        else if (this.aspectRatioHeight > 0) {
            height = (int) (width * aspectRatioHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        // Tests the derived height, or the incoming one when the width ratio applied. For example,
        // a minHeight of 120 lifts a computed 100 to 120.
        if(this.minHeight > 0 && height < this.minHeight)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.minHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Listeners get a new array holding the final size after every measure pass, because the
        // old value is null.
        propertyChangeSupport.firePropertyChange("measuredDimension", null, new int[] { getMeasuredWidth(), getMeasuredHeight() });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super so the color covers the image over the whole view, and its alpha
        // decides how much of the image shows through.
        if(this.overlayColor != -1) {
            Paint p = new Paint();
            p.setColor(this.overlayColor);
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), p);
        }
    }
}
