package ch.srf.android.core.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;
import ch.srf.android.core.intf.aware.ActivityAware;

/**
 * Serves as the lifecycle callback for all of its own activities, so it can hand out the most
 * recently resumed activity through getActivity.
 */
public class SrfApplication extends Application
    implements Application.ActivityLifecycleCallbacks, ActivityAware {

  private Activity currentActivity;
  private boolean terminated = false;

  /**
   * Library setup and callback registration run in the constructor, before onCreate and before any
   * activity can be resumed.
   */
  public SrfApplication(Class buildConfigClass, Class rClass) {
    // Build SRF library configuration
    Srf.setup(this)
        .withBuildConfig(buildConfigClass)
        .withR(rClass)
        .withSrfFonts()
        .build();

    // Register app lifecycle listener
    registerActivityLifecycleCallbacks(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Srf.Configuration.onApplicationCreated();
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // Stays true once set; nothing in this class resets it.
    terminated = true;
  }

  public boolean isTerminated() {
    return terminated;
  }

  public void setActivity(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public Activity getActivity() {
    return currentActivity;
  }


  /**
   * Activity lifecycle adapters
   */

  @Override
  public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {
  }

  /**
   * Resume sets the reference and destroy clears it for that activity. Pause and stop leave it in
   * place, so getActivity can return an activity that is no longer in front.
   */
  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    setActivity(activity);
  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {
  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    if (currentActivity == activity) {
      setActivity(null);
    }
  }
}
