/*
 * Asks for the admin password and then acts according to the index it was built with. It can open
 * door lock 1, open door lock 2 or open an Optex DI lock, passing the typed text. It can also
 * start a firmware update. For the update it registers a one-shot P2P listener, sends the password
 * and shows a loading dialog. When the set-admin-password reply arrives, the listener reports
 * success or a wrong password on the UI thread. It then removes itself and dismisses the loading
 * dialog.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.P2PListener

class EnterAdminDialog(private val fragment: LiveViewFragment, private val index: Int) : Runnable {
    override fun run() {
        val mDialog = CustomDialog(fragment.activity)
        val layout = fragment.activity!!.layoutInflater
            .inflate(R.layout.dialog_enter_admin, null)
        val text = layout.findViewById<View>(R.id.editAdminPassword) as EditText
        // The eye button toggles the password field between hidden and visible text.
        val switchPassword = layout.findViewById<View>(R.id.btnShowPassword) as ImageButton?
        switchPassword!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Alert.switchPasswordInputType(fragment.activity!!, text, v)
            }
        })
        // Cancel has no listener and the dialog cannot be cancelled otherwise, so the user must
        // press a button to leave it.
        mDialog.setTitleText(fragment.getText(R.string.verify_admin_password)).setContentView(layout)
            .setRightButton(fragment.resources.getString(R.string.btn_ok),
                            object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    Log.v("LiveView", "admin index = $index")
                                    // An index that matches none of these branches makes OK do
                                    // nothing beyond the log line.
                                    when (index) {
                                        LiveViewFragment.ADMIN_DIALOG_INDEX_OPEN_DOOR_LOCK_1 -> fragment.p2pDevice!!.openDoorLock1(
                                            text.text.toString())
                                        LiveViewFragment.ADMIN_DIALOG_INDEX_OPEN_DOOR_LOCK_2 -> {
                                            fragment.p2pDevice!!.openDoorLock2(text.text.toString())
                                        }
                                        // If the device check fails, nothing is sent and no
                                        // loading dialog appears.
                                        LiveViewFragment.ADMIN_DIALOG_INDEX_FW_UPDATE -> if (fragment.checkP2PDevice()) {
                                            // The listener is registered before setAdminPassword
                                            // is called, so a fast reply is not missed.
                                            fragment.p2pDevice!!.addP2PListener(object :
                                                                                        P2PListener {
                                                override fun onStatusUpdated(dev_id: Long,
                                                                             status: Int,
                                                                             data: Any?,
                                                                             client: Any?) {}

                                                // Only the set-admin-password reply is handled; any
                                                // other command code passes through untouched and
                                                // leaves the listener registered.
                                                override fun onCommandRecieved(dev_id: Long,
                                                                               commandCode: Int,
                                                                               data: Any?,
                                                                               client: Any?) {
                                                    if (commandCode == P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD) {
                                                        // This runs off the UI thread, so UI work is posted.
                                                        // If the fragment is detached, the UI step is
                                                        // skipped, but the listener still removes itself.
                                                        if (fragment.activity != null) {
                                                            fragment.activity!!.runOnUiThread(object :
                                                                                                  Runnable {
                                                                override fun run() {
                                                                    // data is cast to Int; any result other than success
                                                                    // or wrong password shows nothing.
                                                                    val result = data as Int
                                                                    when (result) {
                                                                        // On success it reports FW_FOUND with zero arguments
                                                                        // through updateFwStatus.
                                                                        P2PDev.COMMAND_RESP_SUCCESSFUL -> fragment.updateFwStatus(
                                                                            LiveViewFragment.FW_FOUND, 0, 0)
                                                                        P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD -> Alert
                                                                            .showToast(
                                                                                fragment.activity!!,
                                                                                fragment.getString(
                                                                                    R.string.wrong_admin_password))
                                                                    }
                                                                }
                                                            })
                                                        }
                                                        (client as P2PDev).removeP2PListener(this)
                                                        // The loading dialog from the send below is closed
                                                        // for every reply code.
                                                        fragment.dismissLoadingDialog()
                                                    }
                                                }
                                            })

                                            // The same typed text is passed as both arguments.
                                            fragment.p2pDevice!!.setAdminPassword(
                                                text.text.toString(), text.text.toString())
                                            fragment.showLoadingDialog(R.string.tips_waiting)
                                            // The flag is set as soon as the request is sent, not
                                            // when the reply confirms success.
                                            fragment.firmwareUpdating = true
                                        }
                                        // The lock number comes from fragment.diUnlockIndex, which
                                        // must already be set when this dialog runs.
                                        LiveViewFragment.ADMIN_DIALOG_INDEX_OPEN_OPTEX_DI_LOCK -> fragment.p2pDevice!!.openOptexDILock(
                                            fragment.diUnlockIndex, text.text.toString())
                                    }
                                }
                            }).setLeftButton(fragment.resources.getString(R.string.btn_cancel),
                                             null).setCancelable(false).show()
    }
}
