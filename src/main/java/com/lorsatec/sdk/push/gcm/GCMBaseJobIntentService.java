package com.lorsatec.sdk.push.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Base of the app's GCM service. The work it is given is the intent GCMBroadcastReceiver got:
 * a message (RECEIVE) goes to onMessage, and a registration answer (REGISTRATION) is stored in
 * GCMRegistrar and goes to onRegistered, onUnregistered or onError.
 * Subclasses enqueue work with JobIntentService.enqueueWork after seContext.
 */
public abstract class GCMBaseJobIntentService extends JobIntentService {

	private static final String TAG = "GCMBaseJobIntentService";
	/** the context the callbacks get, set by the enqueuer */
	private static Context mContext;

	/**
	 * Sets the context passed to the callbacks. Its application context is kept.
	 */
	protected static void seContext(Context context) {
		mContext = context.getApplicationContext();
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		// The job can be run again after the process was restarted, before any enqueue.
		Context context = (mContext != null) ? mContext : getApplicationContext();
		String action = intent.getAction();
		Log.v(TAG, "onHandleWork " + action);
		if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
		String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
		if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else if (unregistered != null) {
			String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
			GCMRegistrar.setRegistrationId(context, "");
			onUnregistered(context, oldRegistrationId);
		} else if (error != null) {
			onError(context, error);
		}
	}

	/**
	 * The GCM client gave this app the registration id, now stored in GCMRegistrar.
	 */
	protected abstract void onRegistered(Context context, String registrationId);

	/**
	 * The app was unregistered; registrationId is the id it had.
	 */
	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Registration failed with the GCM client's error code.
	 */
	protected abstract void onError(Context context, String errorId);

	/**
	 * A push message arrived; its data is in the intent's extras.
	 */
	protected abstract void onMessage(Context context, Intent intent);
}
