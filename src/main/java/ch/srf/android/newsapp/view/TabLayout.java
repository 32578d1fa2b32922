/*
 * Switches a Material tab layout between fixed, centred tabs and scrollable tabs after each
 * measure pass, depending on whether the first child fits within the measured width. When the
 * value read from the MediaQuery at construction is MATCH_PARENT, the layout and its first child
 * are also reset to wrap_content, or set back to match_parent when the tabs fit. Before Lollipop
 * the tabs are always scrollable.
 */
package ch.srf.android.newsapp.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import ch.srf.android.newsapp.util.MediaQuery;

/**
 * Tab layout that uses fixed, centered tabs when they fit
 * and scrollable tabs otherwise.
 */
public class TabLayout extends com.google.android.material.tabs.TabLayout {

  /**
   * Set once in construct and read by measureTabMode to decide whether the widths of the layout
   * and its first child are adjusted.
   */
  private boolean minWidthMatchParent = false;

  // <editor-fold desc="construct">

  public TabLayout(Context context) {
    super(context);
    construct(context, null);
  }

  public TabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    construct(context, attrs);
  }

  public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    construct(context, attrs);
  }

  protected void construct(Context context, AttributeSet attrs) {
    // Whatever the MediaQuery chain returns for this context and these attributes; only
    // MATCH_PARENT changes behaviour.
    int minWidth = new MediaQuery().from(context).with(attrs).get();
    if (minWidth == LayoutParams.MATCH_PARENT) {
      minWidthMatchParent = true;
    }
  }

  // </editor-fold>

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The tab mode is chosen after super.onMeasure, so the measured widths it compares come from
    // this pass.
    measureTabMode();
  }

  private void measureTabMode() {
    // Nothing measured yet, just set SCROLLABLE mode
    if (getMeasuredWidth() == 0) {
      setTabMode(TabLayout.MODE_SCROLLABLE);
      return;
    }

    // Tabs are measured with wrap_content and only stretched to match_parent when they fit
    View firstChild = getChildAt(0);
    ViewGroup.LayoutParams layoutParams = null;
    ViewGroup.LayoutParams childLayoutParams = null;
    if (minWidthMatchParent) {
      layoutParams = getLayoutParams();
      childLayoutParams = firstChild.getLayoutParams();
    }

    // Both params are non-null only when minWidthMatchParent is set, so width changes happen only
    // in that case.
    if (layoutParams != null && childLayoutParams != null) {
      layoutParams.width = LayoutParams.WRAP_CONTENT;
      childLayoutParams.width = LayoutParams.WRAP_CONTENT;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      setTabMode(TabLayout.MODE_SCROLLABLE);
    } else if (firstChild.getMeasuredWidth() <= getMeasuredWidth()) {
      setTabMode(TabLayout.MODE_FIXED);
      setTabGravity(TabLayout.GRAVITY_CENTER);

      if (layoutParams != null && childLayoutParams != null) {
        layoutParams.width = LayoutParams.MATCH_PARENT;
        childLayoutParams.width = LayoutParams.MATCH_PARENT;
      }
    } else {
      setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    // Writing the params back makes the changed widths apply, either WRAP_CONTENT when the tabs do
    // not fit or MATCH_PARENT when they do.
    if (layoutParams != null && childLayoutParams != null) {
      setLayoutParams(layoutParams);
      firstChild.setLayoutParams(childLayoutParams);
    }
  }
}
