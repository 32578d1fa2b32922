/*
 * Answers connectivity questions from Android system services and from direct socket probes.
 * getNetworkTypeAndConnectionQuality reads the active network and maps Wi-Fi signal level or
 * mobile subtype to a NetworkType and a rough ConnectionQuality. isWifiConnected builds on that
 * result. isConnected only checks the active network state, and isReachable opens a TCP socket to
 * a URL's host. Failures are absorbed and turned into defaults rather than thrown.
 */
package ch.srf.android.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import static ch.srf.android.core.helper.LogHelper.log;

/** Network (connection) helper providing general utility functions and getting network properties.
 */
public class NetworkUtil
{
	/**
	 * toString gives display labels that differ from the constant names, for example T3GP becomes
	 * "H (3G+)".
	 */
	public enum NetworkType
	{
		GSM, EDGE, GPRS, T2G, T3G, T3GP, T3GPP, T4G, T4GP, WIFI, UNKNOWN;

		@NonNull
		@Override
		public String toString()
		{
			switch(this)
			{
				default:
				case UNKNOWN:
					return "UNKNOWN";
				case GSM:
					return "GSM";
				case T2G:
					return "2G";
				case GPRS:
					return "GPRS";
				case EDGE:
					return "EDGE";
				case T3G:
					return "3G";
				case T3GP:
					return "H (3G+)";
				case T3GPP:
					return "H+ (3G++)";
				case T4G:
					return "4G";
				case T4GP:
					return "4G+";
				case WIFI:
					return "WIFI";
			}
		}
	}

	/**
	 * Quality is an estimate taken from signal level or radio generation, not a measured
	 * throughput.
	 */
	public enum ConnectionQuality
	{
		POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN;

		@NonNull
		@Override
		public String toString()
		{
			switch(this)
			{
				case UNKNOWN:
				default:
					return "UNKNOWN";
				case POOR:
					return "POOR";
				case MODERATE:
					return "MODERATE";
				case GOOD:
					return "GOOD";
				case EXCELLENT:
					return "EXCELLENT";
			}
		}
	}

	/**
	 * Check via socket connection if URL is reachable or not
	 *
	 * @param url url to check
	 * @param timeout in milliseconds
	 * @return true if does not throw exception
	 */
	public static boolean isReachable(String url, int timeout)
	{
		// Passing Boolean.class makes uncheckedException return false, logged at INFO, when
		// parsing, resolution or connecting throws. The lambda only returns true after connect
		// succeeds.
		return Functions.uncheckedException(() ->
		{
			URL mUrl = new URL(url);

			int port = mUrl.getPort() != - 1 ? mUrl.getPort() : mUrl.getDefaultPort();

			InetSocketAddress socket = new InetSocketAddress(mUrl.getHost(), port);

			// Try-with-resources closes the socket right after a successful connect. A timeout or
			// refusal throws and ends up as false.
			try (Socket socket1 = new Socket())
			{
				socket1.connect(socket, timeout);
			}

			return true;
		}, "test availability of " + url, LogHelper.INFO, Boolean.class);
	}

	/** Is WiFi connected
	 *
	 * @param context Context
	 * @return true if Wifi is connected
	 */
	public static boolean isWifiConnected(Context context)
	{
		Pair<NetworkType, ConnectionQuality> networkTypeAndConnectionQuality = getNetworkTypeAndConnectionQuality(context);

		// Any failure inside the lookup yields UNKNOWN, so this returns false rather than
		// throwing.
		return NetworkType.WIFI.equals(networkTypeAndConnectionQuality.first);
	}

	/** Simply check network is connected or not
	 *
	 * @param context Context
	 * @return true if connected
	 */
	public static boolean isConnected(Context context)
	{
		// Starts as true, so when the SecurityException branch runs the method still reports
		// connected.
		boolean connected = true;
		try
		{
			ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = connectivityMgr.getActiveNetworkInfo();

			connected = info != null && info.getState() == NetworkInfo.State.CONNECTED;
		}
		catch (SecurityException e)
		{
			// missing permission android.Manifest.permission.ACCESS_NETWORK_STATE
			if (LogHelper.isEnabled(LogHelper.ERROR))
				log(NetworkUtil.class, LogHelper.ERROR, "requesting network info", e);
		}
		return connected;
	}

	/** Get network type and  estimated connection quality
	 *
	 * @return network type and estimated connection quality
	 */
	public static Pair<NetworkUtil.NetworkType, NetworkUtil.ConnectionQuality> getNetworkTypeAndConnectionQuality()
	{
		// Uses the application context from Srf.Configuration, so callers need no Context of their
		// own.
		Context app = Srf.Configuration.getApplication();

		return getNetworkTypeAndConnectionQuality(app);
	}

	/** Get network type and  estimated connection quality
	 *
	 * @return network type and estimated connection quality
	 */
	@NonNull
	public static Pair<NetworkUtil.NetworkType, NetworkUtil.ConnectionQuality> getNetworkTypeAndConnectionQuality(@NonNull Context context)
	{
		// No fallback type is given, so any throw inside the lambda makes uncheckedException
		// return null. That null is replaced below.
		Pair<NetworkUtil.NetworkType, NetworkUtil.ConnectionQuality> r = Functions.uncheckedException(() ->
		{
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

			NetworkType type = NetworkType.UNKNOWN;

			ConnectionQuality quality = ConnectionQuality.UNKNOWN;

			// With no active or connected network, both values stay UNKNOWN.
			if (activeNetwork != null && activeNetwork.isConnected())
			{
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				{
					type = NetworkType.WIFI;

					WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

					WifiInfo connection = wifiManager.getConnectionInfo();

					// With 5 levels, calculateSignalLevel returns 0 to 4. Example: level 3 maps to
					// GOOD, and level 0 falls to default and stays UNKNOWN.
					int quantity = WifiManager.calculateSignalLevel(connection.getRssi(), 5);

					switch (quantity)
					{
						case 4:
							quality = ConnectionQuality.EXCELLENT;
							break;
						case 3:
							quality = ConnectionQuality.GOOD;
							break;
						case 2:
							quality = ConnectionQuality.MODERATE;
							break;
						case 1:
							quality = ConnectionQuality.POOR;
							break;
						default:
							quality = ConnectionQuality.UNKNOWN;
							break;
					}
				}
				else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					// Maps the mobile subtype to a generation label and a fixed quality guess.
					switch (activeNetwork.getSubtype())
					{
						// An unknown subtype leaves both type and quality UNKNOWN.
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							break;

						case TelephonyManager.NETWORK_TYPE_GPRS:
							type = NetworkType.GPRS;
							quality = ConnectionQuality.POOR;
							break;

						case TelephonyManager.NETWORK_TYPE_EDGE:
							type = NetworkType.EDGE;
							quality = ConnectionQuality.POOR;
							break;

						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							type = NetworkType.T3G;
							quality = ConnectionQuality.GOOD;
							break;

						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							type = NetworkType.T2G;
							quality = ConnectionQuality.POOR;
							break;

						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
							type = NetworkType.T3GP;
							quality = ConnectionQuality.GOOD;
							break;

						case TelephonyManager.NETWORK_TYPE_LTE:
						case TelephonyManager.NETWORK_TYPE_IWLAN:
							type = NetworkType.T4G;
							quality = ConnectionQuality.EXCELLENT;
							break;

						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
							type = NetworkType.T3GPP;
							quality = ConnectionQuality.GOOD;
							break;

						case TelephonyManager.NETWORK_TYPE_GSM:
							type = NetworkType.GSM;
							quality = ConnectionQuality.POOR;
							break;

						// Any subtype not listed above is reported as T4GP with EXCELLENT quality.
						default:
							type = NetworkType.T4GP;
							quality = ConnectionQuality.EXCELLENT;
							break;
					}
				}
			}

			return new Pair<>(type, quality);

		}, "requesting network type");

		// Guarantees a non-null pair, matching the @NonNull return, even when the lookup failed.
		if (r == null)
		{
			r = new Pair<>(NetworkUtil.NetworkType.UNKNOWN, NetworkUtil.ConnectionQuality.UNKNOWN);
		}

		return r;
	}
}
