/*
 * Builds an Android Intent from a fluent, mutable description and starts the activity it names.
 * Subclasses supply the base Intent through buildIntent. This class collects arguments, flags,
 * animation resource ids, a referrer and the launch mode, and packs them into the Intent in
 * launch. canLaunch is checked before every launch; when it fails, the call passes along the chain
 * of fallback commands set with alter. intended does the reverse: it reads those reserved extras
 * from a received Intent back into a command.
 */
package ch.srf.android.core.activity.command;

import static ch.srf.android.core.helper.LogHelper.DEBUG;
import static ch.srf.android.core.helper.LogHelper.WARN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import ch.srf.android.R;
import ch.srf.android.core.Constants.Params;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.SrfActivity;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.media.pip.PictureInPictureController;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic helper class to start an activity.
 */
public abstract class ActivityCommand {

  /**
   * Written as the "param.core.caller" extra on launch and restored from it by intended.
   */
  private Referrer referrer;
  /**
   * Turned into bundle entries by buildBundle; a later withArg with the same name replaces the
   * earlier value.
   */
  private Map<String, Object> args;
  /**
   * -1 means no flag has been requested yet, so launch adds no flags.
   */
  private int flags = -1;
  /**
   * Request code for startActivityForResult; -1 selects a plain start.
   */
  private int forResult = -1;
  /**
   * Animation resource ids: -1 means unset, so the extra is left out, while 0, as set by noAnim,
   * means explicitly no animation.
   */
  protected int enterAnim = -1;
  protected int exitAnim = -1;
  protected int reverseEnterAnim = -1;
  protected int reverseExitAnim = -1;
  /**
   * When set, launch clears the caller's pending transition to 0/0.
   */
  private boolean defaultAnim;
  private boolean ifNeeded;
  /**
   * Written as the "param.core.backPressed" extra on every launch, and selects the reverse
   * animation pair for the caller's transition.
   */
  private boolean backPressed;
  /**
   * Next command to try when canLaunch fails for this one; it may have its own fallback.
   */
  private ActivityCommand alter;
  /**
   * Set only by launch(Fragment) and kept afterwards, so later launch(Context) calls on this
   * instance also go through the fragment.
   */
  private ActivityRunner activityRunner;

  protected ActivityCommand() {
    // Starts empty so withArg and buildBundle never meet a null map.
    args = new HashMap<>();
  }

  public Intent toIntent(Context context) {
    // buildIntent always receives the application context, not the caller's context.
    Intent intent = buildIntent(context.getApplicationContext());
    // Arguments are merged after buildIntent, so an argument with the same key as an extra set by
    // the subclass overwrites it.
    intent.putExtras(buildBundle());
    return intent;
  }

  public final ActivityCommand refer(Referrer referrer) {
    this.referrer = referrer;
    return this;
  }

  public final ActivityCommand reverse(boolean r) {
    backPressed = r;
    return this;
  }

  public final ActivityCommand withArg(String name, Object value) {
    args.put(name, value);
    return this;
  }

  /**
   * Appends to the end of the fallback chain: a.alter(b).alter(c) leaves a→b→c, so c is tried only
   * after b also cannot launch.
   */
  public final ActivityCommand alter(ActivityCommand alterCommand) {
    if (alter != null) {
      alter.alter(alterCommand);
    } else {
      alter = alterCommand;
    }
    return this;
  }

  public ActivityCommand reverseLeftToRight() {
    reverseExitAnim = R.anim.exit_to_right;
    reverseEnterAnim = R.anim.enter_from_left;
    return this;
  }

  public ActivityCommand rightToLeft() {
    exitAnim = R.anim.exit_to_left;
    enterAnim = R.anim.enter_from_right;
    return this;
  }

  public ActivityCommand bottomToTop() {
    enterAnim = R.anim.enter_from_bottom;
    reverseExitAnim = R.anim.exit_to_bottom;
    return this;
  }

  public ActivityCommand noAnim() {
    enterAnim = 0;
    exitAnim = 0;
    reverseEnterAnim = 0;
    reverseExitAnim = 0;
    // The -1 sentinel has every bit set, so ORing a flag into it would request every flag; the
    // first flag therefore replaces the sentinel instead.
    if (flags == -1) {
      flags = Intent.FLAG_ACTIVITY_NO_ANIMATION;
    } else {
      flags |= Intent.FLAG_ACTIVITY_NO_ANIMATION;
    }
    return this;
  }

  public ActivityCommand defaultAnim() {
    defaultAnim = true;

    return this;
  }

  public final ActivityCommand toFront() {
    if (flags == -1) {
      flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
    } else {
      flags |= Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
    }
    return this;
  }

  public final ActivityCommand newTask() {
    if (flags == -1) {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK;
    } else {
      flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
    }
    return this;
  }

  public final ActivityCommand ifNeeded(boolean value) {
    ifNeeded = value;
    return this;
  }

  /**
   * Request that the activity be launched for a particular request code.
   */
  public final ActivityCommand forResult(int resultCode) {
    forResult = resultCode;
    return this;
  }

  /**
   * Launch from Fragment
   */
  public boolean launch(androidx.fragment.app.Fragment fragment) {
    // Routes all starts through the fragment, which does not support the if-needed mode; it only
    // logs a warning and starts normally, reporting success.
    activityRunner = (intent, requestCode, startedIfNeeded) -> {
      if (startedIfNeeded) {
        LogHelper.log(this, LogHelper.WARN, "startActivityIfNeeded not supported for Fragment");
      }

      if (requestCode != -1) {
        fragment.startActivityForResult(intent, requestCode);
      } else {
        fragment.startActivity(intent);
      }

      return true;
    };

    return launch(fragment.getActivity());
  }

  /**
   * Steps: check canLaunch or fall back, add the reserved extras, set the caller's transition, add
   * flags, then start by request code, if-needed mode or plain start. Returns false only when no
   * command in the chain can launch, or when startActivityIfNeeded reports it did not start
   * anything.
   */
  public boolean launch(Context context) {
    if (!canLaunch(context)) {
      if (LogHelper.isEnabled(WARN)) {
        LogHelper.log(this, WARN, "cannot launch - instance: {0}", this);
      }
      // The fallback gets the same context; its own result becomes this call's result.
      if (alter != null) {
        return alter.launch(context);
      }
      return false;
    }

    Intent intent = toIntent(context);
    intent.putExtra("param.core.backPressed", backPressed);

    if (referrer != null) {
      intent.putExtra("param.core.caller", referrer);
    }

    // override becomes true if any one of the four animation ids was set.
    boolean override = false;
    if (enterAnim != -1) {
      intent.putExtra(Params.ENTER_ANIM, enterAnim);
      override = true;
    }
    if (exitAnim != -1) {
      intent.putExtra(Params.EXIT_ANIM, exitAnim);
      override = true;
    }
    if (reverseEnterAnim != -1) {
      intent.putExtra(Params.ENTER_ANIM_REVERSE, reverseEnterAnim);
      override = true;
    }
    if (reverseExitAnim != -1) {
      intent.putExtra(Params.EXIT_ANIM_REVERSE, reverseExitAnim);
      override = true;
    }

    // With backPressed the reverse pair is used, otherwise the forward pair; a side that was never
    // set is passed on as -1.
    if (override) {
      if (context instanceof Activity) {
        ((Activity) context).overridePendingTransition(backPressed ? reverseEnterAnim : enterAnim, backPressed ? reverseExitAnim : exitAnim);
      } else {
        LogHelper.log(this, WARN, "skip override pending transitions; context is not an appropriate activity - context: {0}", context);
      }
    }

    // Runs after the override step, so for an Activity it replaces the transition just set with no
    // animation.
    if (defaultAnim) {
      if (context instanceof SrfActivity) {
        ((SrfActivity) context).setNextTransition(0, 0);
      } else if (context instanceof Activity) {
        ((Activity) context).overridePendingTransition(0, 0);
      } else {
        LogHelper.log(this, WARN, "skip load default animation; context is not an appropriate activity - context: {0}", context);
      }
    }

    // Flags are added only when at least one was requested, keeping the -1 sentinel out of the
    // Intent.
    if (flags != -1) {
      intent.addFlags(flags);
    }

    if (LogHelper.isEnabled(DEBUG)) {
      LogHelper.log(this, DEBUG, "start activity - intent: {0}", intent);
    }

    boolean result = false;
    Activity activity = null;
    if (context instanceof Activity) {
      activity = (Activity) context;
    }

    // Receives the target activity's class name; an implicit Intent without a component skips
    // this.
    if (intent.getComponent() != null) {
      PictureInPictureController.stopOtherPipSrfActivity(intent.getComponent().getClassName());
    }

    // Reports true even when the context is not an Activity and the activity is only started
    // plainly, without a result.
    if (forResult != -1) {
      if (activityRunner != null) {
        activityRunner.startActivity(intent, forResult, ifNeeded);
      } else if (activity != null) {
        activity.startActivityForResult(intent, forResult);
      } else {
        ContextUtil.startActivity(context, intent);
        LogHelper.log(this, WARN, "skip start for result; context is not an activity - context: {0}", context);
      }
      result = true;
    } else if (ifNeeded) {
      if (activityRunner != null) {
        // forResult is always -1 on this branch.
        result = activityRunner.startActivity(intent, forResult, true);
      } else if (activity != null) {
        result = activity.startActivityIfNeeded(intent, -1);
      } else {
        ContextUtil.startActivity(context, intent);
        LogHelper.log(this, WARN, "skip start if needed; context is not an activity - context: {0}", context);
        result = true;
      }
    } else {
      // Plain start: through the fragment runner if present, otherwise through ContextUtil with
      // the given context.
      if (activityRunner != null) {
        activityRunner.startActivity(intent, forResult, false);
      } else {
        ContextUtil.startActivity(context, intent);
      }
      result = true;
    }
    return result;
  }

  /**
   * Rebuilds command state from a received Intent: reserved keys go back into their fields, and
   * every other extra becomes an argument. An Intent without extras leaves the command unchanged.
   */
  public ActivityCommand intended(Intent intent) {
    if (intent.getExtras() == null) {
      return this;
    }
    // Works on a copy, so removing the reserved keys leaves the received Intent's extras intact.
    Bundle bundle = new Bundle(intent.getExtras());

    final Object caller = bundle.get("param.core.caller");
    if (caller != null) {
      // A caller value of any other type is wrapped in a new Referrer.
      referrer = caller instanceof Referrer ? (Referrer) caller : new Referrer(caller);
      bundle.remove("param.core.caller");
    }

    // Each key is checked for presence first, so a missing key keeps the field's current value
    // instead of a default.
    if (bundle.get("param.core.backPressed") != null) {
      backPressed = bundle.getBoolean("param.core.backPressed", backPressed);
      bundle.remove("param.core.backPressed");
    }

    if (bundle.get(Params.ENTER_ANIM) != null) {
      enterAnim = bundle.getInt(Params.ENTER_ANIM, enterAnim);
      bundle.remove(Params.ENTER_ANIM);
    }

    if (bundle.get(Params.EXIT_ANIM) != null) {
      exitAnim = bundle.getInt(Params.EXIT_ANIM, exitAnim);
      bundle.remove(Params.EXIT_ANIM);
    }

    if (bundle.get(Params.ENTER_ANIM_REVERSE) != null) {
      reverseEnterAnim = bundle.getInt(Params.ENTER_ANIM_REVERSE, reverseEnterAnim);
      bundle.remove(Params.ENTER_ANIM_REVERSE);
    }

    if (bundle.get(Params.EXIT_ANIM_REVERSE) != null) {
      reverseExitAnim = bundle.getInt(Params.EXIT_ANIM_REVERSE, reverseExitAnim);
      bundle.remove(Params.EXIT_ANIM_REVERSE);
    }

    // Only non-reserved keys remain at this point, so they cannot overwrite the fields restored
    // above.
    for (String key : bundle.keySet()) {
      withArg(key, bundle.get(key));
    }

    return this;
  }

  protected abstract Intent buildIntent(Context context);

  /**
   * Copies each argument into a typed Bundle entry; a value of a type matched by none of the
   * checks is dropped without notice.
   */
  protected Bundle buildBundle() {
    Bundle bundle = new Bundle();
    for (String key : args.keySet()) {
      Object value = args.get(key);
      // Null values are skipped and never reach the Bundle.
      if (value == null) continue;
      if (Double.class.isAssignableFrom(value.getClass())) {
        bundle.putDouble(key, (Double) value);
      } else if (double.class.isAssignableFrom(value.getClass())) {
        bundle.putDouble(key, (Double) value);
      } else if (Float.class.isAssignableFrom(value.getClass())) {
        bundle.putFloat(key, (Float) value);
      } else if (float.class.isAssignableFrom(value.getClass())) {
        bundle.putFloat(key, (Float) value);
      } else if (long.class.isAssignableFrom(value.getClass())) {
        bundle.putLong(key, (Long) value);
      } else if (Long.class.isAssignableFrom(value.getClass())) {
        bundle.putLong(key, (Long) value);
      } else if (Integer.class.isAssignableFrom(value.getClass())) {
        bundle.putInt(key, (Integer) value);
      } else if (int.class.isAssignableFrom(value.getClass())) {
        bundle.putInt(key, (Integer) value);
      } else if (Byte.class.isAssignableFrom(value.getClass())) {
        bundle.putByte(key, (Byte) value);
      } else if (byte.class.isAssignableFrom(value.getClass())) {
        bundle.putByte(key, (Byte) value);
      } else if (String.class.isAssignableFrom(value.getClass())) {
        bundle.putString(key, (String) value);
      } else if (Serializable.class.isAssignableFrom(value.getClass())) {
        bundle.putSerializable(key, (Serializable) value);
      } else if (Parcelable.class.isAssignableFrom(value.getClass())) {
        bundle.putParcelable(key, (Parcelable) value);
      }
    }
    return bundle;
  }

  protected boolean canLaunch(Context context) {
    // By default every command may launch; subclasses narrow this.
    return true;
  }

  /**
   * Starts the Intent with a request code (-1 for none) and the if-needed mode, and returns
   * whether it started.
   */
  interface ActivityRunner {
    boolean startActivity(Intent intent, int requestCode, boolean ifNeeded);
  }

}
