/*
 * Watches for the first live-view frames. Each tick cancels the countdown once the fragment has
 * counted any frame. If it finishes with the total still zero, it stops the P2P connection when
 * the device check passes and schedules a reconnect.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.sdk.general.CountDownTimer

class CheckFpsCountdown(private val fragment: LiveViewFragment, millisInFuture: Long,
                             countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        if (fragment.nFrameCountTotal > 0) {
            cancel()
        }
    }

    override fun onFinish() {
        if (fragment.activity == null) {
            return
        }
        if (fragment.nFrameCountTotal == 0) {
            // connection problem, trigger reconnect here
            if (fragment.checkP2PDevice()) {
                fragment.p2pDevice!!.stopConn(true)
            }
            // After 500 ms on the fragment's UI handler, it shows the reconnecting toast and
            // restarts wake-up.
            fragment.uiHandler.postDelayed(object : Runnable {
                override fun run() {
                    Alert.showToast(fragment.activity!!,
                        fragment.activity!!.getString(R.string.reconnecting))
                    fragment.startWakeUP()
                }
            }, 500)
        }
    }
}
