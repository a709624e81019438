/*
 * Handles a broadcast carrying a "PushCastPayload" bundle. If UDPJobIntentService.isAppOnTask
 * reports false, it launches DeviceListActivity with the NEW_TASK and FROM_BACKGROUND flags. It
 * then forwards the payload to UDPJobIntentService through startService with the UDP_BROADCAST
 * action.
 */
package com.lorsatec.omguardmonitor.gcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

class UDPBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.e("hsc", "UDPBroadcastReceiver: $intent")
        // extras!! throws if the intent has no extras. A missing bundle key gives null, which is
        // forwarded as is.
        val payload: Bundle? = intent.extras!!.getBundle("PushCastPayload")
        val isAppOnTask = UDPJobIntentService.isAppOnTask(context)
        Log.i(UDPJobIntentService.TAG, "App on task=$isAppOnTask")
        if (!isAppOnTask) {
            val intent1 = Intent(context, DeviceListActivity::class.java)
            intent1.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent1.addFlags(Intent.FLAG_FROM_BACKGROUND)
            context.startActivity(intent1)
        }
        val intentService = Intent(context, UDPJobIntentService::class.java)
        intentService.action = "com.jcloud.notification.UDP_BROADCAST"
        intentService.putExtra("PushCastPayload", payload)
        context.startService(intentService)
    }
}
