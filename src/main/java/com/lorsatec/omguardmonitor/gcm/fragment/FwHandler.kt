/*
 * Turns firmware messages into UI updates on the fragment: opening the download-progress or update
 * dialogs, setting progress percentages, showing toasts and leaving the screen when the update
 * finishes. The Handler is built without a Looper argument, so it dispatches on the looper of the
 * thread that constructs it.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.util.Log
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.view.Alert

class FwHandler @SuppressLint("HandlerLeak")
constructor(private val fragment: LiveViewFragment) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // firmware download / update progress and result messages
        when (msg.what) {
            LiveViewFragment.FW_FOUND -> fragment.showDownloadImageProgressDialog()
            LiveViewFragment.FW_UPLOAD -> fragment.showUpdateImageAlertDialog()
            LiveViewFragment.FW_DOWNLOAD_STATUS -> fragment.setProgressBarPercentage(msg.arg1)
            // arg1 is the percentage. When arg2 equals FW_FINISH, the progress dialog is dismissed
            // two seconds later, which leaves the final percentage visible.
            LiveViewFragment.FW_UPDATE_STATUS -> {
                fragment.setProgressBarPercentage(msg.arg1)
                if (msg.arg2 == LiveViewFragment.FW_FINISH) {
                    Log.v("LiveView", "FW_UPDATE_STATUS complete")
                    postDelayed(object : Runnable {
                        override fun run() {
                            fragment.dismissProgressDialog()
                        }
                    }, 2000)
                }
            }
            // The toast is skipped if the activity is gone, but onBackPress still runs. In that
            // case the log text reads "null".
            LiveViewFragment.FW_FINISH -> {
                if (fragment.mActivity != null)
                    Alert.showToast(fragment.mActivity!!,
                                    fragment.mActivity!!.getText(R.string.tips_update_firmware_success)
                                            .toString())
                Log.v("LiveView",
                      "FW_FINISH=" + fragment.mActivity?.getText(R.string.tips_update_firmware_success)
                              .toString())
                fragment.onBackPress()
            }
            // arg1 must be a string resource id, since it is passed to getText.
            LiveViewFragment.FW_MSG -> {
                if (fragment.mActivity != null)
                    Alert.showToast(fragment.mActivity!!,
                                    fragment.mActivity!!.getText(msg.arg1).toString())
                Log.v("LiveView", "FW_MSG=" + fragment.mActivity?.getText(msg.arg1).toString())
            }
        }

    }
}
