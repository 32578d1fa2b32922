package ch.srf.android.core.listener;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * An {@link OrientationEventListener} that resets the activity's orientation to the user's choice once the
 * device has reached the requested orientation and then turned away from it.
 *
 */
public class ScreenOrientationEventListener extends OrientationEventListener {

  private OrientationListener orientationListener;
  private int requestedOrientation;
  private boolean hitRequestedOrientationOnce = false;
  private SparseArray<Integer> orientations;

  public ScreenOrientationEventListener(Context context, @NonNull OrientationListener listener) {
    super(context);
    orientations = new SparseArray<Integer>();

    this.orientationListener = listener;

    // Surface rotation constants run from 0 to 3, so an even value means ROTATION_0 or
    // ROTATION_180.
    int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

    int orientation = context.getResources().getConfiguration().orientation;
    // Portrait at rotation 0 or 180 means the device's natural orientation is portrait. A device
    // that is landscape at ROTATION_0 has a natural landscape orientation.
    boolean defaultOrientationIsPortrait = rotation % 2 == 0;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // in landscape the current rotation maps the other way round
      defaultOrientationIsPortrait = !defaultOrientationIsPortrait;
    }

    // Rotation 0 and 180 share the natural orientation, and 90 and 270 share the other. Sensor
    // variants allow either direction.
    if (defaultOrientationIsPortrait) {
      orientations.put(Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      orientations.put(Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      orientations.put(Surface.ROTATION_180, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      orientations.put(Surface.ROTATION_270, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    } else {
      orientations.put(Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      orientations.put(Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      orientations.put(Surface.ROTATION_180, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      orientations.put(Surface.ROTATION_270, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
  }

  @Override
  public void enable() {
    // Snapshots the target orientation and restarts the wait on every enable.
    requestedOrientation = orientationListener.getRequestedOrientation();
    hitRequestedOrientationOnce = false;

    super.enable();
  }

  @Override
  public void onOrientationChanged(int orientation) {
    // retrieve current requested screen orientation
    int currentOrientation = orientationListener.getRequestedOrientation();

    // ORIENTATION_UNKNOWN (-1, device lying flat) falls through to ROTATION_0.
    int screenOrientation = degreesToRotation(orientation);

    // All four rotations are mapped, so unboxing never sees null.
    int roughlyScreenOrientation = orientations.get(screenOrientation);

    // First wait until the device physically reaches the orientation requested at enable. Only
    // after that does turning away from the currently requested orientation hand control back to
    // the user.
    if (!hitRequestedOrientationOnce && roughlyScreenOrientation == requestedOrientation) {
      hitRequestedOrientationOnce = true;
    } else if (hitRequestedOrientationOnce && roughlyScreenOrientation != currentOrientation) {
      allowUserOrientation();
    }
  }

  private void allowUserOrientation() {
    orientationListener.resetOrientationToUser();
  }

  private int degreesToRotation(int degrees) {
    // Quadrants centred on each rotation: 100 degrees gives ROTATION_90, and 350 or 30 give
    // ROTATION_0.
    if (degrees >= 45 && degrees < 135) {
      return Surface.ROTATION_90;
    }
    if (degrees >= 135 && degrees < 225) {
      return Surface.ROTATION_180;
    }
    if (degrees >= 225 && degrees < 315) {
      return Surface.ROTATION_270;
    }
    return Surface.ROTATION_0;
  }

  public interface OrientationListener {

    /**
     * Get the currently requested orientation of the activity associated with this listener.
     *
     * @return current requested orientation
     * @see Activity#getRequestedOrientation()
     */
    int getRequestedOrientation();

    /**
     * Reset the requested orientation of the activity associated with this listener to the user's choice.
     *
     * @see Activity#setRequestedOrientation(int)
     */
    void resetOrientationToUser();
  }
}
