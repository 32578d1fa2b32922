package ch.srf.android.core.util;

import android.net.TrafficStats;
import android.os.SystemClock;

import ch.srf.android.core.helper.LogHelper;

/**
 * Measures the download bandwidth of the device while network work is running. Sampling calls may
 * nest and come from several threads: the window opens with the first startSampling() and closes
 * with the matching last stopSampling(), which logs the bytes received in it per second.
 */
public class NetworkBandwidthSampler {

  private static final NetworkBandwidthSampler instance = new NetworkBandwidthSampler();

  private int samplers;
  private long startBytes;
  private long startTime;

  private NetworkBandwidthSampler() {
  }

  public static NetworkBandwidthSampler getInstance() {
    return instance;
  }

  public synchronized void startSampling() {
    if (samplers++ == 0) {
      startBytes = TrafficStats.getTotalRxBytes();
      startTime = SystemClock.elapsedRealtime();
    }
  }

  public synchronized void stopSampling() {
    if (samplers == 0) {
      return;
    }
    if (--samplers == 0) {
      long bytes = TrafficStats.getTotalRxBytes();
      long duration = SystemClock.elapsedRealtime() - startTime;
      // The platform answers UNSUPPORTED (-1) where it cannot count; nothing is measured then.
      if (bytes == TrafficStats.UNSUPPORTED || startBytes == TrafficStats.UNSUPPORTED || duration <= 0) {
        return;
      }
      long kbps = (bytes - startBytes) * 8L / duration;
      if (LogHelper.isEnabled(LogHelper.DEBUG)) {
        LogHelper.log(this, LogHelper.DEBUG, "bandwidth sample - bytes: {0}, ms: {1}, kbit/s: {2}", bytes - startBytes, duration, kbps);
      }
    }
  }
}
