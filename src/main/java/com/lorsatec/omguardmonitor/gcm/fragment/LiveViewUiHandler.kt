/*
 * Turns device and SDK event messages into updates on the owning live-view fragment, and runs them
 * on the thread whose Looper was current when the handler was created. The code in what picks a
 * branch, and obj carries the payload: an Int result or flag, or a door-chime or external-power
 * status object. Power branches set the battery icon, lock responses raise toasts, and
 * connection-loss branches switch the display and disable the controls. The device, views and
 * counters it reads or writes all live on the fragment, so those fields must be set before any
 * event arrives.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo
import com.lorsatec.sdk.p2p.device.io.OptexExtPowerStatus

class LiveViewUiHandler(private val liveViewFragment: LiveViewFragment) : Handler() {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        // msg.what carries the device / SDK event code
        when (msg.what) {
            P2PDev.COMMAND_RESP_FETCH_DEVICE_INFO -> {
                Log.v("LiveView", "COMMAND_RESP_FETCH_DEVICE_INFO")
                Log.v(
                    "LiveView", " is battery mode=" + liveViewFragment.p2pDevice!!.deviceInfo
                        .isBatteryMode() + " battery volume = " + liveViewFragment.p2pDevice!!
                        .deviceInfo.batteryVolume
                )
                // In battery mode the icon follows the reported battery volume; otherwise it is
                // fixed to img_power_05, the same image the DC_MODE branch below uses.
                val batteryMode = liveViewFragment.p2pDevice!!.deviceInfo.isBatteryMode()
                if (batteryMode) {
                    liveViewFragment.updateBatteryStatus(liveViewFragment.p2pDevice!!.deviceInfo
                        .batteryVolume)
                } else {
                    liveViewFragment.imageViewBatteryStatus!!.setImageResource(R.mipmap.img_power_05)
                }
                // A date and time sync is sent after every device-info response, whatever the
                // power mode.
                liveViewFragment.p2pDevice!!.syncDateTime()
            }
            P2PDev.COMMAND_RESP_OPEN_DOOR_LOCK_1, P2PDev.COMMAND_RESP_OPEN_DOOR_LOCK_2 -> {
                // obj holds an Int result code; only success and wrong-admin-password raise a
                // toast, and any other code is dropped with no feedback.
                val respValue = msg.obj as Int
                when (respValue) {
                    P2PDev.COMMAND_RESP_SUCCESSFUL -> Alert.showToast(liveViewFragment.activity!!, liveViewFragment.getString(R.string.access_granted))
                    P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD -> Alert.showToast(liveViewFragment.activity!!, liveViewFragment.getString(R.string.wrong_admin_password))
                }
            }
            // Both codes are passed on to setDisplayViewByStatus so the fragment picks the view
            // from the event itself, then the status set is hidden and every function is disabled.
            P2PDev.CONN_INFO_CONNECT_WRONG_PWD, P2PDev.CONN_INFO_SESSION_CLOSED -> {
                liveViewFragment.setDisplayViewByStatus(msg.what)
                liveViewFragment.hideStatusSet()
                liveViewFragment.setAllFunctionEnable(false)
            }
            P2PDev.COMMAND_RESP_LIVE_VIEW_CONNECTION_FULL -> {
                liveViewFragment.setDisplayViewByStatus(msg.what)
                liveViewFragment.hideStatusSet()
                liveViewFragment.setAllFunctionEnable(false)
                // The steps match the wrong-password branch, plus stopping the live-view stream.
                liveViewFragment.p2pDevice!!.stopLiveViewStream()
            }
            P2PDev.STATUS_UPDATE_REMOTE_RECORDING ->
                liveViewFragment.imageViewRecording!!.visibility = if (msg.obj as Int == 1)
                    View.VISIBLE else View.GONE
            P2PDev.STATUS_UPDATE_VIDEO ->
                if (msg.obj as Int == 1)
                    liveViewFragment.addFPSCount()
            P2PDev.STATUS_UPDATE_ONLINE_NUMBER -> liveViewFragment.onlineNumber = msg.obj as Int
            P2PDev.STATUS_UPDATE_CONNECT_MODE -> liveViewFragment.connectMode = msg.obj as Int
            P2PDev.COMMAND_RESP_FETCH_OPTEX_DOOR_CHIME_INFO -> {
                Log.v("LiveView", "DI List resp")
                // The cast is non-null, so the !! read just below sees the object stored here.
                liveViewFragment.optexDoorChimeInfo = msg.obj as OptexDoorChimeInfo
                // The DI door-open button and its label both show only when diUnlockIndex is not
                // -1 and at least one valid RF device exists; for example, index 0 with a count of
                // 0 hides both.
                val visibility = if (liveViewFragment.diUnlockIndex != -1 && liveViewFragment
                            .optexDoorChimeInfo!!.validRfDeviceCount > 0
                ) View.VISIBLE else View.GONE
                liveViewFragment.imageBtnDIDoorOpen!!.visibility = visibility
                liveViewFragment.textViewDIDoorOpen!!.visibility = visibility
            }
            P2PDev.COMMAND_RESP_EXT_POWER_STATUS_CHANGED -> {
                val status = msg.obj as OptexExtPowerStatus
                when (status.batteryMode) {
                    OptexExtPowerStatus.BATTERY_MODE ->
                        liveViewFragment.updateBatteryStatus(status.batteryLevel)
                    OptexExtPowerStatus.DC_MODE ->
                        liveViewFragment.imageViewBatteryStatus!!
                            .setImageResource(R.mipmap.img_power_05)
                    OptexExtPowerStatus.USB_CHARGING_MODE -> {
                        liveViewFragment.imageViewBatteryStatus!!
                            .setImageResource(R.drawable.animation_battery_charge)
                        (liveViewFragment.imageViewBatteryStatus!!.drawable
                                as AnimationDrawable).start()
                    }
                    OptexExtPowerStatus.BATTERY_FULL_CHARGED ->
                        liveViewFragment.imageViewBatteryStatus!!
                            .setImageResource(R.mipmap.img_power_01)
                    else -> {
                    }
                }
            }
            P2PDev.COMMAND_RESP_OPEN_OPTEX_DI_LOCK -> {
                // Result handling is the same as for the two door-lock responses above.
                val respValue = msg.obj as Int
                when (respValue) {
                    P2PDev.COMMAND_RESP_SUCCESSFUL -> Alert.showToast(liveViewFragment.activity!!, liveViewFragment.getString(R.string.access_granted))
                    P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD -> Alert.showToast(liveViewFragment.activity!!, liveViewFragment.getString(R.string.wrong_admin_password))
                }
            }
            P2PDev.CONN_INFO_CONNECTED -> liveViewFragment.checkDefaultPassword()
            else -> {
            }
        }
    }
}
