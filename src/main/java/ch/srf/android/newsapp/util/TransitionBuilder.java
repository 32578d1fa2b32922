/*
 * Builds the animations that show or hide the tab bar and that bring in the top menu, each wrapped
 * in an AnimatorHelper.Creator with a fixed string key. Every create call casts the stored context
 * to an Activity and looks up its views there, so setContext must be given an Activity before any
 * creator runs. When a needed view is missing, a creator returns null instead of an AnimatorSet.
 * The nested params classes return the same keys as their creators, and TabLayoutParams carries
 * the visible flag that picks the direction of the tab slide.
 */
package ch.srf.android.newsapp.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.component.helper.AnimatorHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class TransitionBuilder implements ContextAware {

  /**
   * Set through setContext and read on every create call; it must be an Activity or the cast in
   * the creators fails.
   */
  private Context context;

  @Override
  public void setContext(Context context) {
    this.context = context;
  }

  @Override
  public Context getContext() {
    return context;
  }

  /**
   * Transition for Animator to trigger hiding/showing of tablayout
   */
  public AnimatorHelper.Creator<TabLayoutParams> createTabLayoutTransition() {
    return new AnimatorHelper.Creator<TabLayoutParams>() {
      @Override
      public AnimatorSet create(TabLayoutParams params) {
        // The Activity is resolved on each create call, not when the creator is built, so a
        // context set later is still used.
        Activity context = (Activity) TransitionBuilder.this.getContext();
        View tabContainer = context.findViewById(R.id.news_pager_tab_container);
        TabLayout tabLayout = context.findViewById(R.id.news_pager_tabs);
        if (tabContainer != null && tabLayout != null) {
          // The slide distance is the container's current height, so it must already be laid out;
          // with a height of 0 both ends of the animation are 0 and nothing moves.
          int translationHeight = tabContainer.getHeight();

          ObjectAnimator moveToShowOrHide;
          // With a height of 120 px, showing animates translationY from -120 to 0 and hiding from
          // 0 to -120, so the container moves up above its own top edge.
          if (params.visible) {
            // Translate to its position
            moveToShowOrHide = ObjectAnimator.ofFloat(tabContainer, "translationY", translationHeight * -1, 0f);
          } else {
            // Translate up to hide
            moveToShowOrHide = ObjectAnimator.ofFloat(tabContainer, "translationY", 0f, translationHeight * -1);
          }
          moveToShowOrHide.setDuration(300);
          moveToShowOrHide.setInterpolator(new AccelerateDecelerateInterpolator());

          AnimatorSet animatorSet = new AnimatorSet();
          // A single animator is still wrapped in an AnimatorSet because create must return one.
          animatorSet.playSequentially(moveToShowOrHide);
          return animatorSet;
        }
        return null;
      }

      @NonNull
      @Override
      public String getKey() {
        return "transition-tab-layout";
      }
    };
  }

  /**
   * Transition for Animator to trigger showing top menu
   */
  public AnimatorHelper.Creator createShowTopMenuTransition() {
    return new AnimatorHelper.Creator() {
      @Override
      public AnimatorSet create(Object params) {
        Activity context = (Activity) TransitionBuilder.this.getContext();
        ResourceHelper resourceHelper = ContextUtil.getResourceHelper(context);
        ImageView logo = context.findViewById(R.id.srf_logo);
        TabLayout tabLayout = context.findViewById(R.id.news_pager_tabs);

        // The animation is built only while the logo is visible, so once it has run and set the
        // logo to GONE, later calls return null.
        if (logo != null && tabLayout != null && logo.getVisibility() == View.VISIBLE) {
          // Negative distance that moves the logo left from screen centre to one tab spacing from
          // the left edge; with screen width 1080, logo width 200 and spacing 48 px it is (540 -
          // 100 - 48) * -1 = -392.
          float translationX = ((AppUtil.getScreenWidth() / 2) - (logo.getWidth() / 2) - resourceHelper.getDimenAsPx(R.dimen.responsive_tab_horizontal_spacing)) * -1f;

          // Runs with zero duration to set the tabs fully transparent at once, before the logo
          // starts to move.
          ObjectAnimator fadeOut = ObjectAnimator.ofFloat(tabLayout, "alpha", 0f, 0f);
          fadeOut.setDuration(0);

          ObjectAnimator moveLeft = ObjectAnimator.ofFloat(logo, "translationX", 0f, translationX);
          moveLeft.setDuration(300);
          moveLeft.setInterpolator(new AccelerateDecelerateInterpolator());

          ObjectAnimator fadeIn = ObjectAnimator.ofFloat(tabLayout, "alpha", 0f, 1f);
          // The fade-in takes 6000 ms, much longer than the 300 ms logo slide that plays before
          // it.
          fadeIn.setDuration(6000);
          fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());

          // A zero-length int animation on the visibility property that switches the logo to GONE
          // as the last step.
          ObjectAnimator reset = ObjectAnimator.ofInt(logo, "visibility", View.VISIBLE, View.GONE);
          reset.setDuration(0);

          AnimatorSet animatorSet = new AnimatorSet();
          // Strict order: hide tabs, slide logo, fade tabs in, then remove the logo.
          animatorSet.playSequentially(fadeOut, moveLeft, fadeIn, reset);
          return animatorSet;
        }
        return null;
      }

      @NonNull
      @Override
      public String getKey() {
        return "transition-show-top-menu";
      }
    };
  }

  /**
   * Parameters for the tab layout creator; the key matches the one from createTabLayoutTransition.
   */
  public static class TabLayoutParams extends AnimatorHelper.Params {

    public boolean visible;

    public TabLayoutParams(boolean visible) {
      this.visible = visible;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (obj == null) {
        return false;
      }
      // An exact class check, so a subclass instance never counts as equal even with the same
      // flag.
      if (obj.getClass() != getClass()) {
        return false;
      }
      TabLayoutParams other = (TabLayoutParams) obj;
      // Two params are equal only when the superclass fields and the visible flag both match;
      // hashCode combines the same two parts so equal objects hash alike.
      return super.equals(obj) && Objects.equals(visible, other.visible);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), visible);
    }

    @Override
    public String getKey() {
      return "transition-tab-layout";
    }
  }

  /**
   * Carries no fields; its key matches the one from createShowTopMenuTransition.
   */
  public static class ShowTopMenuParams extends AnimatorHelper.Params {

    @Override
    public String getKey() {
      return "transition-show-top-menu";
    }
  }

}
