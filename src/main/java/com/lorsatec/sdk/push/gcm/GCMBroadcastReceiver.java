package com.lorsatec.sdk.push.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Receives the GCM broadcasts (messages and registration answers) and passes each one as work
 * to the app's GCMBaseJobIntentService, named by getGCMIntentServiceClassName.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	/** the job id of the GCM service's work */
	private static final int JOB_ID = 1002;

	@Override
	public void onReceive(Context context, Intent intent) {
		GCMBaseJobIntentService.seContext(context);
		ComponentName component = new ComponentName(context.getPackageName(),
				getGCMIntentServiceClassName(context));
		JobIntentService.enqueueWork(context, component, JOB_ID, intent);
	}

	/**
	 * @return the full class name of the app's GCM service: by default the class
	 *         GCMIntentService in the app's package
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
