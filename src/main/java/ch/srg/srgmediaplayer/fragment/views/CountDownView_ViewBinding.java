/*
 * Fills the eight view fields of a CountDownView from the children of a source view, matched by
 * id, and clears them again on unbind. ButterKnife.bind in CountDownView finds and runs this class
 * by its name.
 */
package ch.srg.srgmediaplayer.fragment.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.srg.srgmediaplayer.fragment.R;

public class CountDownView_ViewBinding implements Unbinder {
  private CountDownView target;

  @UiThread
  public CountDownView_ViewBinding(CountDownView target, View source) {
    this.target = target;

    // Each lookup must find a view of the given type. If it does not, ButterKnife throws an
    // exception whose message uses the quoted field description. Because of this, the layout must
    // contain all eight ids with matching view classes.
    target.daysDigitsView = Utils.findRequiredViewAsType(source, R.id.days_digits, "field 'daysDigitsView'", DigitsView.class);
    target.hoursDigitsView = Utils.findRequiredViewAsType(source, R.id.hours_digits, "field 'hoursDigitsView'", DigitsView.class);
    target.minutesDigitsView = Utils.findRequiredViewAsType(source, R.id.minutes_digits, "field 'minutesDigitsView'", DigitsView.class);
    target.secondsDigitsView = Utils.findRequiredViewAsType(source, R.id.seconds_digits, "field 'secondsDigitsView'", DigitsView.class);
    target.daysHoursSeparator = Utils.findRequiredViewAsType(source, R.id.days_hours_separator, "field 'daysHoursSeparator'", TextView.class);
    target.hoursMinuteSeparator = Utils.findRequiredViewAsType(source, R.id.hours_minutes_separator, "field 'hoursMinuteSeparator'", TextView.class);
    target.minutesSecondsSeparator = Utils.findRequiredViewAsType(source, R.id.minutes_seconds_separator, "field 'minutesSecondsSeparator'", TextView.class);
    target.secondsDigitLabel = Utils.findRequiredViewAsType(source, R.id.digits_label_seconds, "field 'secondsDigitLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target reference doubles as the bound state. Unbinding works only once, and a second
    // call throws instead of failing silently.
    CountDownView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the view's references to its children. Any CountDownView method
    // called after this point would hit a null field.
    target.daysDigitsView = null;
    target.hoursDigitsView = null;
    target.minutesDigitsView = null;
    target.secondsDigitsView = null;
    target.daysHoursSeparator = null;
    target.hoursMinuteSeparator = null;
    target.minutesSecondsSeparator = null;
    target.secondsDigitLabel = null;
  }
}
