package com.lorsatec.sdk.push.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Registers the app for GCM push messages and keeps the registration id.
 * <p>
 * register() only asks the phone's GCM client (the Google services framework) for an id; the
 * id arrives later as a REGISTRATION broadcast, which GCMBroadcastReceiver hands to the app's
 * GCMBaseJobIntentService, which stores it here and calls onRegistered. Until then
 * getRegistrationId returns "". On a phone without the framework, checkDevice throws.
 */
public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";
	/** the package of the phone's GCM client */
	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	static final String EXTRA_SENDER = "sender";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.lorsatec.sdk.push.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * @throws IllegalStateException when the phone has no GCM client to register with
	 */
	public static void checkDevice(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * @throws IllegalStateException when the app's manifest declares no receiver for GCM
	 *         messages, so nothing would be delivered
	 */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(INTENT_FROM_GCM_MESSAGE);
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (receivers == null || receivers.isEmpty()) {
			throw new IllegalStateException("No receiver for action " + INTENT_FROM_GCM_MESSAGE
					+ " in package " + context.getPackageName());
		}
	}

	/**
	 * @return the stored registration id, or "" when the app is not registered yet
	 */
	public static String getRegistrationId(Context context) {
		return getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Asks the GCM client for a registration id for the given senders. The answer is not
	 * waited for: it comes back as a REGISTRATION broadcast.
	 */
	public static void register(Context context, String... senderIds) {
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}
		Log.v(TAG, "Registering app " + context.getPackageName() + " of senders " + senders);
		Intent intent = new Intent(INTENT_TO_GCM_REGISTRATION);
		intent.setPackage(GSF_PACKAGE);
		// The pending intent tells the GCM client which app is asking.
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra(EXTRA_SENDER, senders.toString());
		context.startService(intent);
	}

	/**
	 * Stores the id the GCM client sent back ("" clears it).
	 */
	static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = getGCMPreferences(context).edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.commit();
	}

	private static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
