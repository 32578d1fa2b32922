package ch.srf.android.core.event.adapter;

import android.os.Handler;
import android.os.Looper;

import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;

/**
 * Posts heartbeat events
 */
public class HeartbeatAdapter implements EventBus.Consumer, Runnable {

  /**
   * Handler
   */
  private Handler handler;

  /**
   * Event bus
   */
  private EventBus eventBus;

  /**
   * Interval
   */
  private long timeout;

  /**
   * Constructor
   */
  public HeartbeatAdapter() {
    // This class never calls attach on its bus, so it only publishes and does not receive its own
    // heartbeats.
    this.eventBus = new EventBus(this);
    this.handler = new Handler(Looper.getMainLooper());
  }

  /**
   * Handle event bus event
   */
  @Override
  public void onEventBusEvent(EventBus.Event event) {

  }

  /**
   * Starts heartbeat at an interval of timeout ms
   *
   * @param timeout Timeout in milliseconds to schedule publishing
   */
  public void schedule(long timeout) {
    this.timeout = timeout;
    this.handler.removeCallbacks(this);
    // The first beat comes after timeout ms. run then reposts itself, so beats repeat at that
    // interval.
    this.handler.postDelayed(this, this.timeout);
  }

  /**
   * Fire heartbeat
   */
  protected void fireHeartBeat() {
    if (LogHelper.isEnabled(LogHelper.DEBUG)) {
      LogHelper.log(this, LogHelper.DEBUG, "fire heartbeat");
    }
    this.eventBus.push("event.core.heartbeat");
  }

  /**
   * Event loop
   */
  @Override
  public void run() {
    fireHeartBeat();
    // The interval is counted from after the push, not from the previous post.
    this.handler.postDelayed(this, timeout);
  }
}
