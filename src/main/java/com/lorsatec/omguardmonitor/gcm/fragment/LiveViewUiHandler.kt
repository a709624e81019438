package com.lorsatec.omguardmonitor.gcm.fragment

import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo
import com.lorsatec.sdk.p2p.device.io.OptexExtPowerStatus

/**
 * Handler() with no Looper binds to the Looper of the thread that builds it. handleMessage then
 * runs on that thread, so the view updates below need it built on the main thread.
 */
class LiveViewUiHandler(private val liveViewFragment: LiveViewFragment) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // msg.what carries the device / SDK event code
        when (msg.what) {
            2 -> {
                Log.v("LiveView", "COMMAND_RESP_FETCH_DEVICE_INFO")
                Log.v(
                    "LiveView", " is battery mode=" + liveViewFragment.p2pDevice!!.deviceInfo
                        .isBatteryMode() + " battery volume = " + liveViewFragment.p2pDevice!!
                        .deviceInfo.batteryVolume
                )
                // Outside battery mode no level is shown; a fixed power image replaces it.
                val batteryMode = liveViewFragment.p2pDevice!!.deviceInfo.isBatteryMode()
                if (batteryMode) {
                    liveViewFragment.updateBatteryStatus(liveViewFragment.p2pDevice!!.deviceInfo
                        .batteryVolume)
                } else {
                    liveViewFragment.imageViewBatteryStatus!!.setImageResource(R.mipmap.img_power_05)
                }
                // The device clock is synced on every device-info response, after the battery icon
                // is set.
                liveViewFragment.p2pDevice!!.syncDateTime()
            }
            // msg.obj must be an Int or the cast throws. Values other than 0 and -2 show no toast.
            3, 4 -> {
                val iDefaultPassword = msg.obj as Int
                when (iDefaultPassword) {
                    0 -> Alert.showToast(liveViewFragment.activity!!, liveViewFragment.getString(R.string.access_granted))
                    -2 -> Alert.showToast(liveViewFragment.activity!!, liveViewFragment.getString(R.string.wrong_admin_password))
                }
            }
            // Same as code 5 except that the live stream is left running.
            5004, 5006 -> {
                liveViewFragment.setDisplayViewByStatus(msg.what)
                liveViewFragment.hideStatusSet()
                liveViewFragment.setAllFunctionEnable(false)
            }
            5 -> {
                liveViewFragment.setDisplayViewByStatus(msg.what)
                liveViewFragment.hideStatusSet()
                liveViewFragment.setAllFunctionEnable(false)
                liveViewFragment.p2pDevice!!.stopLiveViewStream()
            }
            9001 ->
                liveViewFragment.imageViewRecording!!.visibility = if (msg.obj as Int == 1)
                    View.VISIBLE else View.GONE
            9002 ->
                if (msg.obj as Int == 1)
                    liveViewFragment.addFPSCount()
            9003 -> liveViewFragment.onlineNumber = msg.obj as Int
            9004 -> liveViewFragment.connectMode = msg.obj as Int
            1001 -> {
                Log.v("LiveView", "DI List resp")
                // Stored first because the visibility check below reads it.
                liveViewFragment.optexDoorChimeInfo = msg.obj as OptexDoorChimeInfo
                // The door-open button and its label share one visibility. They show only when
                // diUnlockIndex is set (not -1) and at least one valid RF device exists.
                val visibility = if (liveViewFragment.diUnlockIndex != -1 && liveViewFragment
                            .optexDoorChimeInfo!!.validRfDeviceCount > 0
                ) View.VISIBLE else View.GONE
                liveViewFragment.imageBtnDIDoorOpen!!.visibility = visibility
                liveViewFragment.textViewDIDoorOpen!!.visibility = visibility
            }
            1008 -> {
                val status = msg.obj as OptexExtPowerStatus
                when (status.batteryMode) {
                    0 ->
                        liveViewFragment.updateBatteryStatus(status.batteryLevel)
                    1 ->
                        liveViewFragment.imageViewBatteryStatus!!
                            .setImageResource(R.mipmap.img_power_05)
                    2 -> {
                        // The cast below holds only while this resource inflates to an
                        // AnimationDrawable. start() must follow setImageResource, since the
                        // drawable exists only after it. Modes outside 0..3 leave the icon as it
                        // was.
                        liveViewFragment.imageViewBatteryStatus!!
                            .setImageResource(R.drawable.animation_battery_charge)
                        (liveViewFragment.imageViewBatteryStatus!!.drawable
                                as AnimationDrawable).start()
                    }
                    3 ->
                        liveViewFragment.imageViewBatteryStatus!!
                            .setImageResource(R.mipmap.img_power_01)
                    else -> {
                    }
                }
            }
            // Same toast mapping as codes 3 and 4.
            1007 -> {
                val respValue = msg.obj as Int
                when (respValue) {
                    0 -> Alert.showToast(liveViewFragment.activity!!, liveViewFragment.getString(R.string.access_granted))
                    -2 -> Alert.showToast(liveViewFragment.activity!!, liveViewFragment.getString(R.string.wrong_admin_password))
                }
            }
            5009 -> liveViewFragment.checkDefaultPassword()
            else -> {
            }
        }
    }
}
