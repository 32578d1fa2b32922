package ch.srf.android.core.event.adapter;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.NetworkUtil;

/**
 * Pushes "event.core.connectivityChanged" on the event bus whenever the connectivity of the device
 * changes. The event's dto is a Boolean: whether a network is connected now.
 */
public class NetworkStateReceiverAdapter extends BroadcastReceiver implements EventBus.Consumer {

  /**
   * Event bus, used only to publish
   */
  private final EventBus eventBus;

  private NetworkStateReceiverAdapter() {
    this.eventBus = new EventBus(this);
  }

  /**
   * Registers a receiver for connectivity changes for the whole life of the application.
   */
  @SuppressWarnings("deprecation")
  public static NetworkStateReceiverAdapter register(Application application) {
    NetworkStateReceiverAdapter adapter = new NetworkStateReceiverAdapter();
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // A system broadcast still reaches a receiver that is not exported.
      application.registerReceiver(adapter, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      application.registerReceiver(adapter, filter);
    }
    return adapter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The sticky broadcast delivered at registration tells the state as it already was; it is no
    // change.
    if (isInitialStickyBroadcast()) {
      return;
    }
    boolean connected = NetworkUtil.isConnected(context);
    if (LogHelper.isEnabled(LogHelper.DEBUG)) {
      LogHelper.log(this, LogHelper.DEBUG, "connectivity changed - connected: {0}", connected);
    }
    eventBus.push("event.core.connectivityChanged", connected);
  }

  @Override
  public void onEventBusEvent(EventBus.Event event) {
  }
}
