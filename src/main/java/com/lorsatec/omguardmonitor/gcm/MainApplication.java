/*
 * Application subclass that, on the first launch, writes a device identifier and default on/off
 * switch values into the private "omg_preference" SharedPreferences, then serves them through
 * getPreference, setPreference and checkPreference. onCreate calls saveUniqueID only while no ID
 * type is stored. If that call finds neither a phone ID nor a Wi-Fi MAC, a receiver retries it
 * once Wi-Fi reports enabled. The static instance is set at the start of onCreate, so other code
 * can reach the application through getInstance. With DEBUG set, an activity lifecycle monitor
 * logs each activity transition.
 */
package com.lorsatec.omguardmonitor.gcm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class MainApplication extends Application {
	/**
	 * DEBUG is true, so the debug logs are written and ActivityMonitor is registered in onCreate.
	 */
	private boolean DEBUG = true;
	private String TAG = MainApplication.class.getSimpleName();
	// SharedPreferences -begin
	public static final String NAME_APP_PREFERENCE = "omg_preference";
	/**
	 * The two ID keys are written only by saveUniqueID, and always together in one commit;
	 * setPreference refuses both.
	 */
	public static final String KEY_UNIQUE_ID = "key_unique_id";
	public static final String KEY_UNIQUE_ID_TYPE = "key_unique_id_type";
	public static final String VALUE_UNIQUE_TYPE_MAC = "value_mac";
	public static final String VALUE_UNIQUE_TYPE_IMEI = "value_imei";
	public static final String KEY_FUNC_GCM_NOTIFICATION_SWITCH = "key_gcm_notification_switch";
	public static final String KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH = "key_liveview_hw_decode_switch";
	public static final String KEY_FUNC_PRIVACY_POLICY = "key_privacy_policy";
	/**
	 * Switches are stored as these strings, and checkPreference reads only VALUE_FUNC_ON as true,
	 * so a missing or unexpected value counts as off.
	 */
	public static final String VALUE_FUNC_ON = "value_on";
	public static final String VALUE_FUNC_OFF =  "value_off";
	// SharedPreferences -end
	private BroadcastReceiver wifiBroadcastReceiver;
	private ActivityMonitor mActivityMonitor = null;
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that getInstance returns this application to any code that runs from
		// here on; it stays null before onCreate.
		instance = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// On Android N and later, a builder with no detections set yields a VM policy with no
			// checks, which replaces any earlier VM policy.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}
		if (DEBUG) Log.d(TAG, "onCreate(): ");
		if (DEBUG) {
			mActivityMonitor = new ActivityMonitor();
			registerActivityLifecycleCallbacks(mActivityMonitor);
		}
		// A stored ID type marks the ID as done, so the ID is generated once and kept across later
		// launches.
		if(getPreference(KEY_UNIQUE_ID_TYPE) == null){
			boolean unique_id_ok = saveUniqueID();
			if (DEBUG) Log.d(TAG, "onCreate(): " + KEY_UNIQUE_ID + "=" + getPreference(KEY_UNIQUE_ID));
			if (DEBUG) Log.d(TAG, "onCreate(): " + KEY_UNIQUE_ID_TYPE + "=" + getPreference(KEY_UNIQUE_ID_TYPE));
			// Only when saveUniqueID stored nothing; WiFiBroadcastReceiver then retries on Wi-Fi
			// state changes.
			if(!unique_id_ok){
				wifiBroadcastReceiver = new WiFiBroadcastReceiver();
				registerReceiver(wifiBroadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			}
		}
		// First-run defaults are notifications on and hardware decoding off; values already stored
		// are left as they are.
		if (getPreference(KEY_FUNC_GCM_NOTIFICATION_SWITCH) == null) {
			SharedPreferences preferences = getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_FUNC_GCM_NOTIFICATION_SWITCH, VALUE_FUNC_ON).commit();
			if (DEBUG) Log.d(TAG, "onCreate(): " + KEY_FUNC_GCM_NOTIFICATION_SWITCH + "=" + getPreference(KEY_FUNC_GCM_NOTIFICATION_SWITCH));
		}
		if (getPreference(KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH) == null) {
			SharedPreferences preferences = getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH, VALUE_FUNC_OFF).commit();
			if (DEBUG) Log.d(TAG, "onCreate(): " + KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH + "=" + getPreference(KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH));
		}
	}
	public boolean getHwDecoderAccelerateSetting(){
		return checkPreference(KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH);
	}
	/**
	 * Returns true only for an exact VALUE_FUNC_ON match: null gives false, and "value_off" or any
	 * other string also gives false.
	 */
	private boolean checkPreference(String key) {
		boolean switchValue = false;
		String item = getPreference(key);
		if(item != null)
			switchValue = item.equals(VALUE_FUNC_ON);
		return switchValue;
	}
	public boolean getPrivacyPolicyAgree(){
		return checkPreference(KEY_FUNC_PRIVACY_POLICY);
	}
	/**
	 * Returns the commit result from setPreference, so false means the value may not have been
	 * saved.
	 */
	public boolean setPrivacyPolicyAgree(boolean agree){
		return setPreference(KEY_FUNC_PRIVACY_POLICY, agree?VALUE_FUNC_ON:VALUE_FUNC_OFF);
	}
	/**
	 * Prefers the phone ID over the Wi-Fi MAC and returns true only when one of them was
	 * committed. Without READ_PHONE_STATE the MAC, or ANDROID_ID for the placeholder MAC, is used.
	 */
	private boolean saveUniqueID() {
		boolean storeComplete = false;
		String imei = null, wifiManagerMacAddress = null;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// On O and later, getImei is used; if it throws, ANDROID_ID goes into imei instead and is
		// later stored with the IMEI type.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& tm != null) {
				try {
					imei = tm.getImei();
				} catch (Exception e) {
					e.printStackTrace();
					imei = Settings.Secure.getString(MainApplication.this.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
			}
		}else{
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&& tm != null) {
				// Before O, getDeviceId supplies the phone ID; with no READ_PHONE_STATE permission
				// imei stays null and the MAC path is used.
				imei = tm.getDeviceId();
			}
		}

		// getConnectionInfo is null when there is no WifiManager, in which case the MAC stays
		// null.
		if (getConnectionInfo() != null)
			wifiManagerMacAddress = getConnectionInfo().getMacAddress();
		// From Android 6 on every phone reads the same placeholder MAC, so ANDROID_ID, when there
		// is one, is stored in its place.
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if ("02:00:00:00:00:00".equals(wifiManagerMacAddress) && androidId != null)
			wifiManagerMacAddress = androidId;
		if (DEBUG) Log.d(TAG, "saveUniqueID(): IMEI=" + imei);
		if (DEBUG) Log.d(TAG, "saveUniqueID(): MAC=" + wifiManagerMacAddress);
		// The phone ID takes priority, so the MAC is ignored whenever imei is non-null; the ID and
		// its type are committed in one edit.
		if (imei != null) {
			SharedPreferences preferences = getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_UNIQUE_ID, imei).putString(KEY_UNIQUE_ID_TYPE, VALUE_UNIQUE_TYPE_IMEI).commit();
			storeComplete = true;
		} else {
			if (wifiManagerMacAddress != null) {
				SharedPreferences preferences = getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(KEY_UNIQUE_ID, wifiManagerMacAddress).putString(KEY_UNIQUE_ID_TYPE, VALUE_UNIQUE_TYPE_MAC).commit();
				storeComplete = true;
			} else {
				Log.w(TAG, "saveUniqueID(): Not availible!");
			}
		}
		// False only when neither value was found, which makes onCreate register the Wi-Fi
		// receiver.
		return storeComplete;
	}

	private WifiManager getWifiManager() {
		return (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}

	public WifiInfo getConnectionInfo() {
		// Returns null when the Wi-Fi service is unavailable; callers must check for that.
		return getWifiManager() == null ? null : getWifiManager().getConnectionInfo();
	}
	public String getPreference(String key) {
		SharedPreferences sharedPreferences = getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
		// A missing key gives null, which callers use to mean "not yet set".
		return sharedPreferences.getString(key, null);
	}
	public boolean setPreference(String key, String value){
		boolean ret = false;
		// A null or empty key or value is rejected with a warning, and false is returned.
		if(key == null || value == null || key.length() == 0 || value.length() == 0){
			Log.w(TAG, "setPreference(): Empty field of key or value!");
		}else {
			// The ID keys are read-only through this method, so only saveUniqueID can change them.
			if(key.equals(KEY_UNIQUE_ID) || key.equals(KEY_UNIQUE_ID_TYPE)){
				Log.w(TAG, "setPreference(" + key + ") is not support!");
			}
			else {
				// commit writes synchronously and reports success, and that result becomes the
				// return value.
				ret = getSharedPreferences(NAME_APP_PREFERENCE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
				if (DEBUG)
					Log.d(TAG, "setPreference(" + key + ")=" + value + " " + (ret ? "successfully!" : "abortively!"));
			}
		}
		return ret;
	}
	private class WiFiBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int wifiState;
			wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if(DEBUG) Log.i(TAG, "onReceive(): wifiState=" + wifiState);
			// The extra defaults to WIFI_STATE_UNKNOWN when absent; a retry happens only on
			// ENABLED and only while no ID type is stored, so events after a successful save do
			// nothing.
			if(wifiState == WifiManager.WIFI_STATE_ENABLED && getPreference(KEY_UNIQUE_ID_TYPE) == null){
				saveUniqueID();
			}
		}
	}
	public static MainApplication getInstance() {
		return instance;
	}
	public static MainApplication instance;
	/**
	 * Logs only, and is registered only when DEBUG is set.
	 */
	private class ActivityMonitor implements ActivityLifecycleCallbacks{

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			if(DEBUG) Log.d(TAG, "onActivityCreated(): " + activity.getClass().getSimpleName() +
					", bundle=" + savedInstanceState);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			if(DEBUG) Log.d(TAG, "onActivityStarted(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if(DEBUG) Log.d(TAG, "onActivityResumed(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if(DEBUG) Log.d(TAG, "onActivityPaused(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if(DEBUG) Log.d(TAG, "onActivityStopped(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			if(DEBUG) Log.d(TAG, "onActivitySaveInstanceState(): " + activity.getClass().getSimpleName());
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if(DEBUG) Log.d(TAG, "onActivityDestroyed(): " + activity.getClass().getSimpleName());
		}
	}
}
