/*
 * Shimmer frame layout whose drawing goes through Functions.uncheckedException, so a failure while
 * drawing is handled there under a fixed label.
 */
package ch.srf.android.newsapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ch.srf.android.core.util.Functions;

public class ShimmerFrameLayout extends com.facebook.shimmer.ShimmerFrameLayout {

  public ShimmerFrameLayout(Context context) {
    super(context);
  }

  public ShimmerFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ShimmerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // All child drawing of the shimmer layout runs inside this call.
    Functions.uncheckedException(() -> super.dispatchDraw(canvas), "draw shimmer failed");
  }
}
