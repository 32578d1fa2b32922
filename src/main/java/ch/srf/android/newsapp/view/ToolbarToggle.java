/*
 * Toolbar header view that inflates a context layout holding a logo, a title and an indicator,
 * shows either the title or the logo, and can toggle a collapsed state when clicked.
 * updateViewState chooses which child is visible and whether the whole view is forced visible;
 * onLayout then centres the shown child on the screen and places the indicator just to its right.
 * syncToggleState rotates the indicator with animators that exist only after setContextView, so it
 * must not run before a context view is set. The last visibility requested from outside is kept in
 * originalVisibility so that forcing the view visible for a title can be undone.
 */
package ch.srf.android.newsapp.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.intf.Collapsible;

public class ToolbarToggle extends RelativeLayout implements View.OnClickListener, Collapsible {

  /**
   * Called after each click with the new collapsed state.
   */
  public static interface OnToggleListener {
    void onToggle(ToolbarToggle button, boolean collapsed);
  }

  /**
   * Holds the three children looked up from the inflated context view by id.
   */
  static class ViewHolder {
    @NonNull
    ImageView logo;
    @NonNull
    TextView title;
    @NonNull
    View indicator;

    ViewHolder(View view) {
      logo = view.findViewById(R.id.toolbar_toggle_logo);
      title = view.findViewById(R.id.toolbar_toggle_title);
      indicator = view.findViewById(R.id.toolbar_toggle_indicator);
    }
  }

  /**
   * Caps the title's max width at the parent's width; for example, a parent with width 0 registers
   * this listener, and a later layout at 720 px sets the max width to 720 and removes it.
   */
  static class SetMaxWidth implements View.OnLayoutChangeListener {

    View source;
    TextView target;

    /**
     * Applies the width of the source as max width of the target,
     * waiting for a layout of the source if it has no width yet.
     */
    SetMaxWidth(View source, TextView target) {
      this.source = source;
      this.target = target;

      if (!apply()) {
        this.source.addOnLayoutChangeListener(this);
      }
    }

    boolean apply() {
      if (source.getWidth() > 0) {
        // Skips setMaxWidth when the value has not changed.
        if (source.getWidth() != target.getMaxWidth()) {
          target.setMaxWidth(source.getWidth());
        }
        return true;
      }
      return false;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Removes itself only after a layout in which the source has a width, so it keeps listening
      // until that happens.
      if (view == source && apply()) {
        source.removeOnLayoutChangeListener(this);
      }
    }

  }

  private ViewHolder viewHolder;

  private boolean menuEnabled = false;
  /**
   * Starts out collapsed and is flipped by onClick through syncToggleState.
   */
  private boolean collapsed = true;
  private ObjectAnimator animIn;
  private ObjectAnimator animOut;
  private boolean visibileWhenTitle;
  private OnToggleListener onToggleListener;
  /**
   * Last visibility passed to setVisibility from outside; updateVisibility restores it when the
   * view no longer has to be forced visible.
   */
  private int originalVisibility;

  // <editor-fold desc="construct">

  public ToolbarToggle(Context context) {
    super(context);
    construct(context, null);
  }

  public ToolbarToggle(Context context, AttributeSet attrs) {
    super(context, attrs);
    construct(context, attrs);
  }

  public ToolbarToggle(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    construct(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ToolbarToggle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    construct(context, attrs);
  }

  protected void construct(@NonNull Context context, @Nullable AttributeSet attrs) {
    // Without attributes no context view is set and menuEnabled keeps its default of false.
    if (attrs == null) {
      return;
    }

    String contextView = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "contextView");
    if (contextView != null) {
      // The raw attribute value is a resource reference such as "@123"; dropping the first
      // character leaves the numeric id that is parsed.
      setContextView(Integer.parseInt(contextView.substring(1))); // Remove the '@' at the beginning
    }
    setMenuEnabled(false);
  }

  public void setContextView(int layoutResourceId) {
    // Called from construct, the view has no parent yet, so getParent() is null here and the
    // inflated view is not attached because attachToRoot is false.
    View view = LayoutInflaterBuilder.getDefault(getContext()).build().inflate(layoutResourceId, (ViewGroup) getParent(), false);
    setContextView(view);
  }

  public void setContextView(View view) {
    // Added without explicit params, so it receives the MATCH_PARENT params from
    // generateDefaultLayoutParams unless it already carries params.
    addView(view);
    viewHolder = new ViewHolder(view);

    ObjectAnimator anim;
    // The indicator turns from 0 to 180 degrees on expand and back on collapse, each over 100 ms.
    anim = ObjectAnimator.ofFloat(viewHolder.indicator, "rotation", 0, 180);
    anim.setDuration(100);
    anim.setInterpolator(new AccelerateDecelerateInterpolator());
    animIn = anim;

    anim = ObjectAnimator.ofFloat(viewHolder.indicator, "rotation", 180, 0);
    anim.setDuration(100);
    anim.setInterpolator(new AccelerateDecelerateInterpolator());
    animOut = anim;

    // Applies the current title and menu state to the new children right away.
    updateViewState();
    requestLayout();
  }

  // </editor-fold>

  // <editor-fold desc="setter/getter">

  public void setTitle(CharSequence title) {
    if (viewHolder != null) {
      viewHolder.title.setText(title);
    }
    updateViewState();
  }

  public void setTitle(int resid) {
    if (viewHolder != null) {
      viewHolder.title.setText(resid);
    }
    updateViewState();
  }

  public CharSequence getTitle() {
    return viewHolder != null ? viewHolder.title.getText() : null;
  }

  @Override
  public boolean isCollapsed() {
    return collapsed;
  }

  public boolean isVisibileWhenTitle() {
    return visibileWhenTitle;
  }

  public void setVisibileWhenTitle(boolean visibileWhenTitle) {
    this.visibileWhenTitle = visibileWhenTitle;
  }

  public OnToggleListener getOnToggleListener() {
    return onToggleListener;
  }

  public void setOnToggleListener(OnToggleListener onToggleListener) {
    this.onToggleListener = onToggleListener;
  }

  /**
   * Disabling clears the click listener and makes the view unclickable, so onClick no longer
   * toggles; the indicator is hidden in both title and logo modes.
   */
  public void setMenuEnabled(boolean menuEnabled) {
    this.menuEnabled = menuEnabled;
    if (menuEnabled) {
      setOnClickListener(this);
      setClickable(true);
    } else {
      setOnClickListener(null);
      setClickable(false);
    }
    updateViewState();
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    // Recorded after the super call so updateVisibility can later restore it.
    this.originalVisibility = visibility;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (viewHolder == null) {
      return;
    }
    // The instance is not kept; it registers itself on the parent if the parent has no width yet.
    new SetMaxWidth((View) getParent(), viewHolder.title);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (viewHolder == null) {
      return;
    }
    int x = 0, y;
    // Uses the screen width rather than the parent width, so children are centred on the screen.
    int parentWidth = AppUtil.getScreenWidth();
    int parentHeight = getHeight();

    // Coords of view
    int[] coords = new int[2];
    getLocationOnScreen(coords);

    // Align to center
    if (viewHolder.logo.getVisibility() == View.VISIBLE) {
      // Converts the screen centre into a translation relative to this view; with screen width
      // 1080, logo width 200 and the view's left edge at 40, x = 540 - 100 - 40 = 400.
      x = parentWidth / 2 - viewHolder.logo.getWidth() / 2 - coords[0];
      y = parentHeight / 2 - viewHolder.logo.getHeight() / 2;

      viewHolder.logo.setTranslationX(x);
      viewHolder.logo.setTranslationY(y);

      // x now points at the right edge of the logo, so the indicator goes right after it: 400 +
      // 200 + 18 = 618 in that example.
      x += viewHolder.logo.getWidth();
    } else if (viewHolder.title.getVisibility() == View.VISIBLE) {
      // For the title, both offsets are clamped to 0 so a title wider than the space never shifts
      // left of the view's edge.
      x = Math.max(parentWidth / 2 - viewHolder.title.getWidth() / 2 - coords[0], 0);
      y = Math.max(parentHeight / 2 - viewHolder.title.getHeight() / 2, 0);

      viewHolder.title.setTranslationX(x);
      viewHolder.title.setTranslationY(y);

      x += viewHolder.title.getWidth();
    }

    // Align right after
    x += 18;
    y = parentHeight / 2 - viewHolder.indicator.getHeight() / 2;

    viewHolder.indicator.setTranslationX(x);
    viewHolder.indicator.setTranslationY(y);
  }

  // </editor-fold>

  public void syncToggleState(boolean collapsed) {
    this.collapsed = collapsed;
    if (collapsed) {
      // Cancelling the opposite animator first keeps the two rotations from running at the same
      // time.
      animIn.cancel();
      animOut.start();
    } else {
      animOut.cancel();
      animIn.start();
    }
  }

  @Override
  protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
    return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  // <editor-fold desc="View.OnClickListener">

  @Override
  public void onClick(View view) {
    // Flips the state before the listener runs, so isCollapsed() reports the new value.
    syncToggleState(!collapsed);
    if (onToggleListener != null) {
      onToggleListener.onToggle(this, isCollapsed());
    }

    // Move accessibility focus back to the toggle after the click
    postDelayed(() -> sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED), 300);
  }

  // </editor-fold>

  private void updateViewState() {
    if (viewHolder == null) {
      return;
    }
    // A non-empty title shows the title and hides the logo; a null or empty title shows the logo
    // instead.
    if (getTitle() != null && getTitle().length() > 0) {
      viewHolder.title.setVisibility(View.VISIBLE);
      viewHolder.logo.setVisibility(View.GONE);
      viewHolder.indicator.setVisibility(menuEnabled ? View.VISIBLE : GONE);
    } else {
      viewHolder.title.setVisibility(View.GONE);
      viewHolder.logo.setVisibility(View.VISIBLE);
      viewHolder.indicator.setVisibility(menuEnabled ? View.VISIBLE : GONE);
    }
    updateVisibility();
  }

  private void updateVisibility() {
    // Forcing VISIBLE goes through the overridden setVisibility, which would overwrite
    // originalVisibility, so the saved value is put back; for example, after setVisibility(GONE) a
    // title makes the view visible, and clearing the title makes it GONE again.
    if (isVisibileWhenTitle() && getTitle() != null && getTitle().length() > 0) {
      int visibility = originalVisibility;
      setVisibility(View.VISIBLE);
      originalVisibility = visibility;
    } else {
      setVisibility(originalVisibility);
    }
  }
}
