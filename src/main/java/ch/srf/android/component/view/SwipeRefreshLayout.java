/*
 * Suspends the pull-to-refresh gesture for touches that start inside a configurable rectangle. It
 * still keeps the enabled state the caller asked for: setEnabled records that state, and each
 * ACTION_DOWN works out the actual state from it and the hit test.
 */
package ch.srf.android.component.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

@SuppressWarnings("unused")
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

	/**
	 * Holds the last value passed to setEnabled. The per-gesture change in dispatchTouchEvent
	 * writes through super, so this field always keeps the caller's choice.
	 */
	private boolean originalEnabled;
	private Rect offsideRegion;

	public SwipeRefreshLayout(Context context) {
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return super.onInterceptTouchEvent(event);
	}

	public void setOffsideRegion(Rect offsideRegion) {
		this.offsideRegion = offsideRegion;
	}

	public Rect getOffsideRegion() {
		return offsideRegion;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.originalEnabled = enabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Rect intercept = getOffsideRegion();
			if (null != intercept) {
				intercept = compileRegion(intercept);
				boolean enabledAdjustment = !intercept.contains((int) ev.getX(), (int) ev.getY());
				super.setEnabled(originalEnabled && enabledAdjustment);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Copies the rect so the stored region is never changed, then turns any -1 edge into the
	 * view's width or height. For example, (0, 0, -1, 120) on a 720-wide view becomes (0, 0, 720,
	 * 120).
	 */
	private Rect compileRegion(Rect rect) {
		rect = new Rect(rect);
		if (rect.left == -1) {
			rect.left = getWidth();
		}
		if (rect.right == -1) {
			rect.right = getWidth();
		}
		if (rect.top == -1) {
			rect.top = getHeight();
		}
		if (rect.bottom == -1) {
			rect.bottom = getHeight();
		}
		return rect;
	}

}
