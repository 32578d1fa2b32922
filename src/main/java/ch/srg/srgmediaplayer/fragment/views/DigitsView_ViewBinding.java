/*
 * Links the two digit TextView fields of a DigitsView to children of a source view by id and nulls
 * them on unbind. A missing or wrongly typed child makes the lookup throw. Unbinding twice throws.
 */
package ch.srg.srgmediaplayer.fragment.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.srg.srgmediaplayer.fragment.R;

public class DigitsView_ViewBinding implements Unbinder {
  private DigitsView target;

  @UiThread
  public DigitsView_ViewBinding(DigitsView target, View source) {
    this.target = target;

    target.firstDigit = Utils.findRequiredViewAsType(source, R.id.first_digit, "field 'firstDigit'", TextView.class);
    target.secondDigit = Utils.findRequiredViewAsType(source, R.id.second_digit, "field 'secondDigit'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DigitsView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.firstDigit = null;
    target.secondDigit = null;
  }
}
