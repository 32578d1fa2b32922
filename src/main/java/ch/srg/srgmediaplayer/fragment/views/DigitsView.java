/*
 * Shows a number as two single-character TextViews and remembers the two digits it last displayed.
 * setValue has DigitsTools split the value into a reused two-element array, then writes each
 * digit's text only when it changed. The view's natural size is measured once at construction. The
 * content size getters return it only while the view is visible, so a parent can simply add them
 * up.
 */
package ch.srg.srgmediaplayer.fragment.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.utils.DigitsTools;

/**
 * The {@link DigitsView} is a ConstraintLayout that displays two digits.
 *
 */
public class DigitsView extends ConstraintLayout {

    @BindView(R.id.first_digit)
    TextView firstDigit;

    @BindView(R.id.second_digit)
    TextView secondDigit;

    private final int[] digits;
    private final int minimumWidth;
    private final int minimalHeight;

    public DigitsView(Context context) {
        this(context, null);
    }

    public DigitsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The digits array is created before init, but init sets the texts directly and leaves the
        // array at {0, 0}. getValue therefore returns 0 until setValue is called, even when the
        // layout editor shows 19.
        digits = new int[2];
        init();

        // This measures after inflation, so the cached size covers the initial two-character
        // texts. Later text changes do not update it.
        measure(0, 0);
        minimumWidth = getMeasuredWidth();
        minimalHeight = getMeasuredHeight();
    }

    private void init() {
        inflate(getContext(), R.layout.digits_view, this);
        ButterKnife.bind(this);

        // The layout editor gets sample digits 1 and 9 so the preview is not blank. At runtime the
        // view starts at 00.
        if (isInEditMode()) {
            setFirstDigit(1);
            setSecondDigit(9);
        } else {
            setFirstDigit(0);
            setSecondDigit(0);
        }
    }

    @SuppressLint("SetTextI18n")
    private void setFirstDigit(int value) {
        CharSequence text = Integer.toString(value);
        setText(firstDigit, text);
    }

    @SuppressLint("SetTextI18n")
    private void setSecondDigit(int value) {
        CharSequence text = Integer.toString(value);
        setText(secondDigit, text);
    }

    /**
     * Set the value on the digits
     *
     * @param value the value to set
     */
    public void setValue(int value) {
        // The helper writes into the shared array, which the rest of the class reads as index 0
        // for the first digit and index 1 for the second.
        DigitsTools.extractTwoDigitsNumber(value, digits);

        setFirstDigit(digits[0]);
        setSecondDigit(digits[1]);
    }

    /**
     * Retrieve the manipulated value from the digits views
     *
     * @return the value
     */
    public int getValue() {
        // Rebuilds the number from the stored digits. For example, {4, 2} gives 42.
        return digits[0] * 10 + digits[1];
    }

    private void setText(TextView textView, CharSequence text) {
        // Comparing first avoids calling setText, and the layout and redraw work that follows it,
        // when a countdown tick leaves a digit unchanged.
        if (!TextUtils.equals(textView.getText(), text)) {
            textView.setText(text);
        }
    }

    public float getContentHeight() {
        return getVisibility() == View.VISIBLE ? minimalHeight : 0;
    }

    public float getContentWidth() {
        return getVisibility() == View.VISIBLE ? minimumWidth : 0;
    }
}
