package com.lorsatec.sdk.general;

import android.util.Log;

/**
 * Debug, verbose and info logging of the SDK, written to the system log.
 */
public class DebugLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
