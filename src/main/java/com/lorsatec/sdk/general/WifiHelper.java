/*
 * Connects the device to a given Wi-Fi network on a background thread and reports the outcome once
 * through a Listener. connect() reuses the saved configuration for the SSID when there is one,
 * raising its priority; otherwise it adds a new one. It then starts a countdown timer on that
 * thread's Looper and registers a receiver for connectivity broadcasts. The receiver checks the
 * connected SSID, retries through reconnect() a limited number of times, and ends the attempt. The
 * timer's onFinish reports a timeout and calls disConnect(). The isConnecting flag, timer, Looper
 * and target SSID are shared between the worker thread, the broadcast thread and the callbacks.
 */
package com.lorsatec.sdk.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class WifiHelper {

	/**
	 * Number of extra reconnect() attempts the receiver makes when Wi-Fi connects to a different
	 * SSID; it is reset at the start of each connect().
	 */
	private static final int DEFAULT_RETRY_CONUT = 2;
	private static final int ERROR_STATUS_NO_PERMISSION = -1;
	private static final int ERROR_STATUS_CONNECT_FAIL = -2;
	private static final int ERROR_STATUS_CONNECT_TIMEOUT = -3;
	private Context context;
	private WifiManager wifiManager;
	/**
	 * Target of the current attempt; both are set just before the reconnect request and cleared
	 * when the receiver or disConnect() ends the attempt.
	 */
	private int connectedNetId = -1;
	private int retryCount = 0;
	private String connectedSsid = null;
	private CountDownTimer wifiCountDownTimer;
	/**
	 * Kept so that success, failure and disConnect(), which may run on other threads, can quit the
	 * worker thread's loop.
	 */
	private Looper timerLooper;
	private boolean isConnecting = false;
	/**
	 * Static, so every WifiHelper instance synchronizes on the same monitor, although each
	 * instance keeps its own isConnecting flag.
	 */
	private static final Object lockObkect = new Object();
	private Listener wifiHelperListener = null;
	public WifiHelper(Context context) {
		this.context = context;
		this.wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}
	/**
	 * Handles only CONNECTIVITY_ACTION, although three actions are registered. The first
	 * connected, available Wi-Fi entry decides the outcome, and entries of other types are passed
	 * over.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
					for (NetworkInfo inf : netInfos) {
						if (inf.getState() == NetworkInfo.State.CONNECTED) {
							if (inf.isAvailable()) {
								switch (inf.getType()) {
								case ConnectivityManager.TYPE_WIFI:
									if (WifiInformation.isConnectedToSpecificSsid(context, connectedSsid)) {
										Log.i("JSW", "connected to "+connectedSsid);
										onConnectedSuccess();
									} else {
										// With the default of 2, two broadcasts on the wrong SSID
										// each trigger reconnect() and keep the receiver
										// registered, and a third reports
										// ERROR_STATUS_CONNECT_FAIL.
										if (retryCount > 0) {
											reconnect();
											retryCount--;
											return;
										}
										Log.i("JSW", "connected fail");
										onConnectedFail(ERROR_STATUS_CONNECT_FAIL);
									}
									// onConnectedSuccess and onConnectedFail do not unregister the
									// receiver, so it is done here after either outcome.
									unregisterReceiver();
									connectedNetId = -1;
									connectedSsid = null;
									return;
								}
							}
						}
					}
				}
			}
		}
	};

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, intentFilter);
	}
	private void unregisterReceiver() {
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setListener(Listener listener) {
		this.wifiHelperListener = listener;
	}

	public interface Listener {
		void onConnectedSuccess();
		void onConnectedFail(int errorCode);
	}
	
	public void connect(final String ssid, final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An existing connection counts as success at once, without the isConnecting guard
				// and before any state is set.
				if (WifiInformation.isConnectedToSpecificSsid(context, ssid)) {
					onConnectedSuccess();
					return;
				}
				synchronized (lockObkect) {
					if (isConnecting)
						return;
					else
						isConnecting = true;
				}
				retryCount = DEFAULT_RETRY_CONUT;
				int netId = -1;
				WifiConfiguration wifiConfig = getWifiConfiguration(ssid);
				if (wifiConfig != null) {
					int maxWifiPriority = getMaxWifiPriority();
					// The saved network is raised above the current maximum unless it already
					// holds it. For example, with a maximum of 5, priority 3 becomes 6 and
					// priority 5 is left as is.
					if (wifiConfig.priority != maxWifiPriority) {
						wifiConfig.priority = maxWifiPriority + 1;
					}
					wifiConfig.status = WifiConfiguration.Status.CURRENT;
					netId = wifiManager.updateNetwork(wifiConfig);
					// If the update is rejected, the saved network's own id is used.
					if (netId < 0)
						netId = wifiConfig.networkId;
				}

				// No saved configuration for this SSID was found, so a new one is added. If the
				// add fails, the attempt ends with the no-permission code.
				if (netId == -1) {
					wifiConfig = createWifiConfiguration(ssid, password);
					netId = wifiManager.addNetwork(wifiConfig);
					if (netId == -1) {
						onConnectedFail(ERROR_STATUS_NO_PERMISSION);
						return;
					}
				}
				// The worker thread needs a Looper for the timer. Its reference is saved so that
				// any path that ends the attempt can quit Looper.loop() below and let the thread
				// finish.
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				timerLooper = Looper.myLooper();
				wifiCountDownTimer = new CountDownTimer(60000, 1000) {
					
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						// A timeout is reported only if the target SSID is not connected when the
						// timer finishes.
						if (!WifiInformation.isConnectedToSpecificSsid(context, connectedSsid)) {
							onConnectedFail(ERROR_STATUS_CONNECT_TIMEOUT);
							disConnect();
						}
					}
				};
				wifiCountDownTimer.start();
				// The receiver is registered before the disconnect and reconnect requests, so the
				// broadcasts they cause are seen.
				registerReceiver();
				wifiManager.disconnect();
				boolean wifiEnableSuccess = wifiManager.setWifiEnabled(true);
				if (wifiEnableSuccess) {
					wifiManager.enableNetwork(netId, true);
					wifiManager.saveConfiguration();
				}
				connectedSsid = ssid;
				connectedNetId = netId;
				wifiManager.reconnect();
				// The timer runs on this thread's Looper until success or failure quits it.
				Looper.loop();
			}
		}).start();
	}
	/**
	 * Unregistering is tolerant of a receiver that is not registered. The attempt ends here too,
	 * without a callback, so a later connect is not ignored and no timeout follows.
	 */
	public void disConnect() {
		// Clearing the flag first lets a new connect() proceed, even if the steps below are still
		// running.
		synchronized (lockObkect) {
			isConnecting = false;
		}
		if (wifiCountDownTimer != null)
			wifiCountDownTimer.cancel();
		if (timerLooper != null)
			timerLooper.quit();
		unregisterReceiver();
		wifiManager.disconnect();
		connectedNetId = -1;
		connectedSsid = null;
	}
	private void reconnect() {
		// Repeats connect()'s priority update for the current target SSID. It does nothing when
		// there is no saved configuration for it, and it does not restart the timer.
		WifiConfiguration wifiConfig = getWifiConfiguration(connectedSsid);
		if (wifiConfig != null) {
			int maxWifiPriority = getMaxWifiPriority();
			if (wifiConfig.priority != maxWifiPriority)
				wifiConfig.priority = maxWifiPriority + 1;
			wifiConfig.status = WifiConfiguration.Status.CURRENT;
			int netId = wifiManager.updateNetwork(wifiConfig);
			if (netId < 0)
				netId = wifiConfig.networkId;
			wifiManager.disconnect();
			boolean wifiEnableSuccess = wifiManager.setWifiEnabled(true);
			if (wifiEnableSuccess) {
				wifiManager.enableNetwork(netId, true);
				wifiManager.saveConfiguration();
			}
			wifiManager.reconnect();
		}
	}
	private void onConnectedSuccess() {
		synchronized (lockObkect) {
			isConnecting = false;
		}
		if (wifiHelperListener != null)
			wifiHelperListener.onConnectedSuccess();
		if (wifiCountDownTimer != null)
			wifiCountDownTimer.cancel();
		if (timerLooper != null)
			timerLooper.quit();
	}

	private void onConnectedFail(int errorCode) {
		synchronized (lockObkect) {
			isConnecting = false;
		}
		if (wifiHelperListener != null)
			wifiHelperListener.onConnectedFail(errorCode);
		if (wifiCountDownTimer != null)
			wifiCountDownTimer.cancel();
		if (timerLooper != null)
			timerLooper.quit();
	}

	private WifiConfiguration getWifiConfiguration(String ssid) {
		WifiManager wifiManager = (WifiManager) context
				.getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wifiManager
				.getConfiguredNetworks();
		if (configs != null) {
			for (int i = 0; i < configs.size(); i++) {
				WifiConfiguration wifiConfig = configs.get(i);
				// Stored SSIDs may be wrapped in double quotes, so every quote is removed before
				// comparing. For example, "\"Home\"" matches "Home". The first match is returned.
				if (wifiConfig.SSID.replaceAll("\"", "").equals(ssid)) {
					return wifiConfig;
				}
			}
		}
		return null;
	}

	private WifiConfiguration createWifiConfiguration(String ssid,
			String password) {
		WifiConfiguration wifi = new WifiConfiguration();
		// The SSID is stored in quotes, the form getWifiConfiguration strips back off.
		wifi.SSID = String.format("\"%s\"", ssid);
		// 64+ hex digits are used as a raw key; anything else is a quoted passphrase
		if (!password.matches("[0-9A-Fa-f]{64,}")) {
			wifi.preSharedKey = String.format("\"%s\"", password);
		} else {
			wifi.preSharedKey = password;
		}
		wifi.hiddenSSID = false;
		wifi.status = WifiConfiguration.Status.ENABLED;
		// Places the new network above every saved one. For example, with saved priorities 2 and 7
		// it gets 8.
		wifi.priority = getMaxWifiPriority() + 1;
		return wifi;
	}
	
	private int getMaxWifiPriority()	
	{
		// Starting at 0 means an empty or null list, or only negative priorities, yields 0.
		int maxPriority = 0;
		List<WifiConfiguration> configuredNetworks = wifiManager
				.getConfiguredNetworks();
		if (configuredNetworks != null) {
			for (int i = 0; i < configuredNetworks.size(); i++) {
				WifiConfiguration wifiConfiguration = configuredNetworks.get(i);
				if (maxPriority < wifiConfiguration.priority) {
					maxPriority = wifiConfiguration.priority;
				}
			}
		}
		return maxPriority;
	}
}
