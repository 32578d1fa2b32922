/*
 * Spinner that behaves like AppCompatSpinner except that setting its background goes through
 * Functions.uncheckedException, so a failure there does not crash the app.
 */
package ch.srf.android.newsapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import ch.srf.android.core.util.Functions;

/**
 * Each constructor only passes its arguments to the matching AppCompatSpinner constructor; the
 * only changed behaviour is in setBackground.
 */
public class Spinner extends AppCompatSpinner {

  public Spinner(Context context) {
    super(context);
  }

  public Spinner(Context context, int mode) {
    super(context, mode);
  }

  public Spinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public Spinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
    super(context, attrs, defStyleAttr, mode);
  }

  public Spinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
    super(context, attrs, defStyleAttr, mode, popupTheme);
  }

  @Override
  public void setBackground(Drawable drawable) {
    // Failures while setting the background are caught instead of crashing
    Functions.uncheckedException(() -> super.setBackground(drawable), "set background drawable");
  }
}
