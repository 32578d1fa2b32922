package ch.srf.android.core.event.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.aware.ContextAware;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Posts a location changed event
 */
public class LocationAdapter implements LocationListener, EventBus.Consumer, ContextAware {

  /**
   * Context
   */
  private Context context;

  /**
   * Current location
   */
  private Location currentLocation;

  /**
   * Stores providers attached
   */
  private Map<String, Boolean> providers;

  /**
   * Minimal difference of location to post in meter
   */
  private float threshold;

  /**
   * Minimal time between two updates
   */
  private int period = 10000;

  /**
   * Event bus
   */
  private EventBus eventBus;

  /**
   * Allow to track gps location
   */
  private boolean allowGps;

  /**
   * Allow device tracking if set
   */
  private boolean allowTracking;

  /**
   * Constructor
   */
  public LocationAdapter() {
    // Starts empty. attach fills the GPS and network keys, with false where no registration
    // succeeded.
    this.eventBus = new EventBus(this);
    this.providers = new HashMap<>();
  }

  /**
   * Handle event bus event
   */
  @Override
  public void onEventBusEvent(EventBus.Event event) {

  }

  /**
   * Set location update threshold
   *
   * @param threshold Threshold in meters
   */
  public LocationAdapter threshold(float threshold) {
    // Used as the minimum distance for continuous updates and as the distance a new fix must
    // strictly exceed to be posted. The default 0 posts any movement.
    this.threshold = threshold;
    return this;
  }

  /**
   * Set GPS allowed flag
   */
  public LocationAdapter allowGps(boolean allowGps) {
    this.allowGps = allowGps;
    return this;
  }

  /**
   * Attach location intf
   */
  public LocationAdapter attach() {
    // setContext must be called first; a null context throws here. allowTracking defaults to
    // false, and this class never sets it, so registration is single-shot and period is not used.
    if (LogHelper.isEnabled(LogHelper.DEBUG)) {
      LogHelper.log(this, LogHelper.DEBUG, "attach localizer");
    }

    /**
     * Attach location service
     */
    boolean oneShot = !allowTracking;
    LocationManager manager = (LocationManager)Objects.requireNonNull(this.context.getSystemService(Context.LOCATION_SERVICE));

    /**
     * GPS
     */
    if (allowGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && registerLocationUpdates(LocationManager.GPS_PROVIDER,
        oneShot)) {
      // GPS counts only if allowed, enabled and successfully registered. Otherwise it is marked
      // false, so provider() falls back to network.
      this.providers.put(LocationManager.GPS_PROVIDER, true);
    } else {
      this.providers.put(LocationManager.GPS_PROVIDER, false);
    }

    /**
     * Network
     */
    if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && registerLocationUpdates(LocationManager.NETWORK_PROVIDER,
        oneShot)) {
      this.providers.put(LocationManager.NETWORK_PROVIDER, true);
    } else {
      this.providers.put(LocationManager.NETWORK_PROVIDER, false);
    }

    // Reads the last known fix right away instead of waiting for a callback; this may already post
    // locationChanged.
    updateCurrentLocation();

    return this;
  }

  /**
   * Detach from location service
   */
  @SuppressLint("MissingPermission")
  public LocationAdapter detach() {
    if (LogHelper.isEnabled(LogHelper.DEBUG)) {
      LogHelper.log(this, LogHelper.DEBUG, "detach localizer");
    }

    // Without a context, only the provider flags are cleared.
    if (this.context != null) {
      LocationManager manager = (LocationManager)Objects.requireNonNull(this.context.getSystemService(Context.LOCATION_SERVICE));

      try {
        manager.removeUpdates(this);
      } catch (SecurityException e) {
        LogHelper.log(this, LogHelper.WARN, "not allowed to remove updates");
      } catch (Exception e) {
        LogHelper.log(this, LogHelper.ERROR, "failed to unregister for location updates", e);
      }
    }

    // Keys are kept but set to false. The next location(), update() or provider() call then sees
    // nothing attached and re-attaches.
    for (String provider : this.providers.keySet()) {
      this.providers.put(provider, false);
    }

    return this;
  }

  /**
   * Returns last known location
   *
   * @return Last known location
   */
  public Location location() {
    // Can trigger attach, so the context must be set.
    ensureAtLeastOneProviderAttachedAndUpdateLocation();
    return this.currentLocation;
  }

  /**
   * Update current location
   */
  public LocationAdapter update() {
    ensureAtLeastOneProviderAttachedAndUpdateLocation();
    return this;
  }

  /**
   * Returns provider (gps or network)
   *
   * @return Provider name or null if not attached to any provider
   */
  public String provider() {
    ensureAtLeastOneProviderAttachedAndUpdateLocation();
    // GPS takes precedence when both are attached.
    if (isGpsProviderAttached()) {
      return LocationManager.GPS_PROVIDER;
    } else if (isNetworkProviderAttached()) {
      return LocationManager.NETWORK_PROVIDER;
    }
    return null;
  }

  /**
   * @param provider Provider
   */
  @Override
  public void onProviderDisabled(String provider) {
    // If no provider stays marked, attach re-registers whichever providers are enabled.
    this.providers.put(provider, false);
    ensureAtLeastOneProviderAttachedAndUpdateLocation();
  }

  /**
   * @param provider Provider
   */
  @Override
  public void onProviderEnabled(String provider) {
    this.providers.put(provider, true);
    ensureAtLeastOneProviderAttachedAndUpdateLocation();
  }

  /**
   * @param provider Provider
   * @param status   Status
   * @param bundle   Bundle
   */
  @Override
  public void onStatusChanged(String provider, int status, Bundle bundle) {
    // Any status other than AVAILABLE marks the provider as not attached.
    this.providers.put(provider, status == LocationProvider.AVAILABLE);
    ensureAtLeastOneProviderAttachedAndUpdateLocation();
  }

  /**
   * Location changed
   *
   * @param location Location
   */
  @Override
  public void onLocationChanged(Location location) {
    // The delivered fix is stored and posted when it moved beyond the threshold.
    if (locationChanged(this.currentLocation, location)) {
      this.currentLocation = location;
      this.eventBus.push("event.core.locationChanged", location);
    }
  }

  /**
   * Returns context
   *
   * @return Context
   */
  @Override
  public Context getContext() {
    return this.context;
  }

  /**
   * Set context
   *
   * @param context Context
   */
  @Override
  public void setContext(Context context) {
    this.context = context;
  }


  /**
   * Registers location updates
   *
   * @param provider   Provider
   * @param singleShot Single shot or location tracking
   * @return Registration status
   */
  @SuppressLint("MissingPermission")
  private boolean registerLocationUpdates(String provider, boolean singleShot) {
    LocationManager manager = (LocationManager)Objects.requireNonNull(this.context.getSystemService(Context.LOCATION_SERVICE));

    /**
     * Check if provider is enabled
     */
    if (!manager.isProviderEnabled(provider)) {
      if (LogHelper.isEnabled(LogHelper.DEBUG)) {
        LogHelper.log(this, LogHelper.WARN, "can't register location updates. provider not enabled - provider: {0}", provider);
      }
      return false;
    }

    /**
     * Register provider
     */
    try {
      if (singleShot) {
        // Callbacks go through the calling thread's looper.
        manager.requestSingleUpdate(provider, this, Looper.myLooper());
      } else {
        // Waits at least period ms (10000) and threshold meters between updates. Without a looper
        // argument, the calling thread must have one; a failure lands in the generic catch and
        // returns false.
        manager.requestLocationUpdates(provider, period, threshold, this);
      }
      if (LogHelper.isEnabled(LogHelper.DEBUG)) {
        LogHelper.log(this, LogHelper.DEBUG, "attached to provider - provider: {0}", provider);
      }
      return true;
    } catch (IllegalArgumentException e) {
      LogHelper.log(this, LogHelper.WARN, "can't attach to provider. provider not supported - provider: {0}", provider);
    } catch (SecurityException e) {
      LogHelper.log(this, LogHelper.WARN, "can't attach to provider. not allowed to call location updates");
    } catch (Exception e) {
      LogHelper.log(this, LogHelper.ERROR, "can't attach to provider. failed to request location updates", e);
    }

    return false;
  }

  /**
   * Try to update current location
   */
  @SuppressLint("MissingPermission")
  private void updateCurrentLocation() {
    // GPS first; network is asked only if GPS gave nothing. Both may return null.
    Location location = null;
    LocationManager manager = (LocationManager)Objects.requireNonNull(context.getSystemService(Context.LOCATION_SERVICE));

    /**
     * GPS location
     */
    if (isGpsProviderAttached()) {
      try {
        location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      } catch (SecurityException e) {
        LogHelper.log(this, LogHelper.WARN, "not allowed to gt last known gps location");
      } catch (Exception e) {
        LogHelper.log(this, LogHelper.ERROR, "failed to get location", e);
      }
    }

    /**
     * Network location
     */
    if (location == null && isNetworkProviderAttached()) {
      try {
        location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      } catch (SecurityException e) {
        LogHelper.log(this, LogHelper.WARN, "not allowed to get last known network location");
      } catch (Exception e) {
        LogHelper.log(this, LogHelper.ERROR, "failed to get location", e);
      }
    }

    // A last known fix older than the current one, e.g. one delivered to onLocationChanged, is
    // not taken.
    if (location != null && this.currentLocation != null && location.getTime() < this.currentLocation.getTime()) {
      return;
    }

    /**
     * Check distance
     */
    if (locationChanged(this.currentLocation, location)) {
      if (LogHelper.isEnabled(LogHelper.DEBUG)) {
        LogHelper.log(this, LogHelper.DEBUG, "update location - location: {0}, old: {1}", location, this.currentLocation);
      }
      /**
       * Update location and post event
       */
      this.currentLocation = location;
      this.eventBus.push("event.core.locationChanged", location);
    }
  }

  /**
   * Checks if gps provider is being tracked
   *
   * @return Status
   */
  private boolean isGpsProviderAttached() {
    return this.providers.get(LocationManager.GPS_PROVIDER) != null && this.providers.get(LocationManager.GPS_PROVIDER);
  }

  /**
   * Checks if network provider is being tracked
   *
   * @return Status
   */
  private boolean isNetworkProviderAttached() {
    return this.providers.get(LocationManager.NETWORK_PROVIDER) != null && this.providers.get(LocationManager.NETWORK_PROVIDER);
  }

  /**
   * Checks if location has changed
   *
   * @param oldOne Old location
   * @param newOne New location
   */
  private boolean locationChanged(Location oldOne, Location newOne) {
    // A null new fix after a known one counts as a change. currentLocation then returns to null
    // and an event with a null DTO is posted.
    if (oldOne == null && newOne == null) {
      return false;
    } else if (oldOne != null && newOne == null) {
      return true;
    } else if (oldOne == null) {
      return true;
    }

    // Strictly greater: with threshold 50, a move of 50.0 m is not posted, while 50.1 m is.
    return oldOne.distanceTo(newOne) > threshold;
  }

  /**
   * Ensures at least one tracking provider is attached
   */
  private void ensureAtLeastOneProviderAttachedAndUpdateLocation() {
    // Stops at the first provider marked true. An empty map or all false triggers attach, which
    // does not call back into this method.
    boolean providersAvailable = false;
    for (String provider : this.providers.keySet()) {
      if (this.providers.get(provider) != null && this.providers.get(provider)) {
        providersAvailable = true;
      }
      if (providersAvailable) {
        break;
      }
    }
    if (!providersAvailable) {
      attach();
    } else {
      updateCurrentLocation();
    }
  }
}
