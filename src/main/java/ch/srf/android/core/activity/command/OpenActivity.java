/*
 * Gives ActivityCommand an explicit intent for one activity class, fixed at construction.
 */
package ch.srf.android.core.activity.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity of this app by its class.
 */
public class OpenActivity extends ActivityCommand {
  private Class<? extends Activity> activityClass;

  public OpenActivity(Class<? extends Activity> activityClass) {
    this.activityClass = activityClass;
  }

  @Override
  protected Intent buildIntent(Context context) {
    // The context supplies the package, so the intent targets exactly this class without resolving
    // other apps.
    return new Intent(context, activityClass);
  }
}
