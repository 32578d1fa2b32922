/*
 * Shows a remaining duration in milliseconds as days, hours, minutes and seconds, each in its own
 * two-digit DigitsView, and hides the days and hours groups when they would only show leading
 * zeros. The constructor inflates the layout, binds the child views, caches a separator width and
 * renders once. Each call to setRemainingTime stores the value and calls update, which sets the
 * digits, the group visibility and a spoken content description. A parent can call getContentWidth
 * and getContentHeight to find how much space the visible groups need.
 */
package ch.srg.srgmediaplayer.fragment.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.srg.srgmediaplayer.fragment.R;
import ch.srg.srgmediaplayer.fragment.utils.DateFormatter;

/**
 * The {@link CountDownView} is a ConstraintLayout that displays a counter using a {@link DigitsView}
 *
 */
public class CountDownView extends ConstraintLayout {

    @BindView(R.id.days_digits)
    DigitsView daysDigitsView;
    @BindView(R.id.hours_digits)
    DigitsView hoursDigitsView;
    @BindView(R.id.minutes_digits)
    DigitsView minutesDigitsView;
    @BindView(R.id.seconds_digits)
    DigitsView secondsDigitsView;
    @BindView(R.id.days_hours_separator)
    TextView daysHoursSeparator;
    @BindView(R.id.hours_minutes_separator)
    TextView hoursMinuteSeparator;
    @BindView(R.id.minutes_seconds_separator)
    TextView minutesSecondsSeparator;
    @BindView(R.id.digits_label_seconds)
    TextView secondsDigitLabel;

    private final int separatorWidth;

    private long remainingTime = 0;
    private DateFormatter accessibilityDateFormatter;

    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.countdown_view, this);
        ButterKnife.bind(this);

        // Measuring with a zero (unspecified) spec gives the separator its natural width before
        // any layout pass. That width is cached in a final field and used for every separator in
        // getContentWidth.
        hoursMinuteSeparator.measure(0, 0);
        separatorWidth = hoursMinuteSeparator.getMeasuredWidth();
        accessibilityDateFormatter = new DateFormatter(context, 14);

        update();
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
        update();
    }

    @SuppressLint("SetTextI18n")
    public void update() {
        // Milliseconds are first reduced to whole seconds, then carried upward. For example,
        // 90061000 ms gives 90061 s, 1501 min, 25 h and 1 day, and the remainders make 1 day, 1 h,
        // 1 min and 1 s. Days are not wrapped, so any number of days is passed on.
        int seconds = (int) (remainingTime / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int days = hours / 24;
        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 24;

        // Hours stay visible whenever days are shown, even at zero hours, so 1 day and 0 hours
        // still shows the hours group. Minutes and seconds are never hidden here.
        enableShowHours(days > 0 || hours > 0);
        enableShowDays(days > 0);

        secondsDigitsView.setValue(seconds);
        minutesDigitsView.setValue(minutes);
        hoursDigitsView.setValue(hours);
        daysDigitsView.setValue(days);

        // The formatter gets the raw milliseconds, not the split values, to build the text read by
        // accessibility services.
        setContentDescription(accessibilityDateFormatter.format(remainingTime));
    }

    private void enableShowDays(boolean enable) {
        int visibility = (enable) ? View.VISIBLE : GONE;
        daysDigitsView.setVisibility(visibility);
        daysHoursSeparator.setVisibility(visibility);
    }

    private void enableShowHours(boolean enable) {
        int visibility = (enable) ? View.VISIBLE : GONE;
        hoursDigitsView.setVisibility(visibility);
        hoursMinuteSeparator.setVisibility(visibility);
    }

    public float getContentWidth() {
        // Counts the separators between visible groups: 3 when days show, 2 when only hours and
        // below show, and so on. Each DigitsView already reports 0 width when it is hidden, so
        // only the separator term needs this count.
        int separator = (daysDigitsView.getVisibility() == View.VISIBLE) ? 3 : (hoursDigitsView.getVisibility() == View.VISIBLE) ? 2 : (minutesDigitsView.getVisibility() == View.VISIBLE) ? 1 : 0;
        return daysDigitsView.getContentWidth() + hoursDigitsView.getContentWidth() + minutesDigitsView.getContentWidth() + secondsDigitsView.getContentWidth() + separator * separatorWidth;
    }

    public float getContentHeight() {
        // The height is the digits height plus the seconds label's text size in pixels, which
        // stands in for the label's line height.
        return secondsDigitsView.getContentHeight() + secondsDigitLabel.getTextSize();
    }
}
