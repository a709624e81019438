/*
 * Forwards every received push intent to GCMJobIntentService as queued work, replacing the base
 * receiver's handling, and names that same service as the push intent service.
 */
package com.lorsatec.omguardmonitor.gcm;

import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends  com.lorsatec.sdk.push.gcm.GCMBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMJobIntentService.enqueueWork(context, intent);
    }

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMJobIntentService.class.getCanonicalName();
    }

}
