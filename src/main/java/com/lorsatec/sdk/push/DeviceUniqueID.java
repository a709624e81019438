/*
 * Picks a per-handset identifier and stores it, with its kind, in a private preference file. The
 * telephony device ID is used when available, otherwise the colon-separated MAC of wlan0. The
 * constructor attaches the given context so system services and receiver registration work, then
 * tries once. If nothing is found, it registers a Wi-Fi state receiver that tries again each time
 * Wi-Fi becomes enabled while no type is stored. getPreference reads either key back.
 */
package com.lorsatec.sdk.push;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceUniqueID extends Application {
	/**
	 * KEY_UNIQUE_ID holds the identifier and KEY_UNIQUE_ID_TYPE one of the two VALUE_ constants. A
	 * missing type means nothing has been saved yet.
	 */
	public static final String KEY_UNIQUE_ID = "key_unique_id";
	public static final String KEY_UNIQUE_ID_TYPE = "key_unique_id_type";
	public static final String VALUE_UNIQUE_TYPE_IMEI = "value_imei";
	public static final String VALUE_UNIQUE_TYPE_MAC = "value_mac";
	public static final String NAME_APP_PREFERENCE = "omg_preference";
	private Context mActivity = null;
	
	// log tag
	private String TAG = DeviceUniqueID.class.getSimpleName();
	
	public DeviceUniqueID(Context context) { 
		mActivity = context;
		// Gives getSystemService and registerReceiver on this object a context to delegate to.
		attachBaseContext(mActivity);
		// try to save unique ID at first
		if(getPreference(KEY_UNIQUE_ID_TYPE) == null) {
			if (!saveUniqueID()) {
				// register receiver to retry once wifi status is changed
				IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		        BroadcastReceiver receiver = new WiFiBroadcastReceiver();
		        registerReceiver(receiver, filter);
			}
		}
	}
	
	/**
	 * Returns true once an identifier is written. Both values are read first, but a non-null
	 * device ID always wins, even when a MAC was also found.
	 */
	private boolean saveUniqueID() {
		String deviceID = null;
		String macAddress = null;
		TelephonyManager telmgr = null; 
		WifiManager wifimgr = null;
		// get handler to fetch device unique ID
		telmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telmgr != null) {
			deviceID = telmgr.getDeviceId();
		}
		wifimgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (wifimgr != null) {
			if(wifimgr.getConnectionInfo() != null) {
				macAddress = getWifiMacAddress();
			}
		}
		// prefer the IMEI, fall back to the MAC address
		if (deviceID != null) {
			SharedPreferences pref = mActivity.getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putString(KEY_UNIQUE_ID , deviceID);
			edit.putString(KEY_UNIQUE_ID_TYPE, VALUE_UNIQUE_TYPE_IMEI);
			edit.apply();
			return true;
		}
		// getWifiMacAddress returns an empty string when it finds nothing, so empty counts as no
		// MAC.
		if (macAddress != null && !macAddress.isEmpty()) {
			SharedPreferences pref = mActivity.getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			edit.putString(KEY_UNIQUE_ID , macAddress);
			edit.putString(KEY_UNIQUE_ID_TYPE, VALUE_UNIQUE_TYPE_MAC);
			edit.apply();
			return true;
		}
		
		Log.w(TAG, "saveUniqueID(): Not availible!");
		return false;
	}
	
	private class WiFiBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			switch(wifiState) {
			case WifiManager.WIFI_STATE_ENABLED:
				// check whether unique ID is saved again here
				if(getPreference(KEY_UNIQUE_ID_TYPE) == null) {
					saveUniqueID();
				}
				break;
			}
		}
	}
	
	// MAC address of wlan0 as colon-separated hex, or empty if unavailable
	private String getWifiMacAddress() {
		// Each byte is printed as two uppercase hex digits plus a colon, then the last colon is
		// dropped. So bytes 0x0A and 0xFF give "0A:FF", with negative bytes printed unsigned.
		String ret= "";
	    try {
	        List<NetworkInterface> asList = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : asList) {
	            if (!intf.getName().equalsIgnoreCase("wlan0")){
	                continue;
	            }
	            
	            byte[] mac = intf.getHardwareAddress();
	            if (mac==null){
	                return "";
	            }
	            
	            StringBuilder buf = new StringBuilder();
	            for (byte aMac : mac) {
	                buf.append(String.format("%02X:",aMac));
	            }	        
	            if (buf.length()>0) {
	                buf.deleteCharAt(buf.length()-1);
	            }
	            ret = buf.toString();
	            break;
	        }
	    } catch (Exception ex) { }

	    return ret;
	}
	
	/**
	 * Getting preference according to different key.</br>
	 * 
	 * @param key
	 * 		Key string of the preference which will be fetched.
	 * @return String
	 * 		The value of the fetched preference.
	 */
	public String getPreference(String key) {
		SharedPreferences uniquePref = mActivity.getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
		return uniquePref.getString(key, null);
	}
}
