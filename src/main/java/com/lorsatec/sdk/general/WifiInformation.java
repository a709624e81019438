/*
 * Static queries on the current Wi-Fi state. They report whether Wi-Fi is enabled and which SSID,
 * without quotes, is connected, if any. An SSID counts as connected only while the Wi-Fi network
 * reports itself connected.
 */
package com.lorsatec.sdk.general;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiInformation {
	public static boolean isWiFiEnabled(Context context) {
		return getWiFiManager(context).isWifiEnabled();
	}

	public static boolean isConnectedToSpecificSsid(Context context,
			String ssid) {
		String connectedSsid = getConnectedSsid(context);
		// A null SSID argument gives false, since equals(null) is false.
		return (connectedSsid != null) && (connectedSsid.equals(ssid));
	}

	public static String getConnectedSsid(Context context) {
		WifiManager wifiManager = getWiFiManager(context);
		WifiInfo connInfo = wifiManager.getConnectionInfo();
		if (connInfo != null && isConnectedViaWifi(context)) {
			// Every double quote is removed. For example, "\"Lab\"" becomes "Lab", which matches
			// how WifiHelper compares SSIDs.
			return connInfo.getSSID().replaceAll("\"", "");
		} else {
			return null;
		}
	}

	private static boolean isConnectedViaWifi(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	private static WifiManager getWiFiManager(Context context) {
		return (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}
}
