/*
 * Shows dialogs and toasts for device password tasks and sends the resulting commands to a P2P
 * device picked by index from the device list. The verify entry points store the index and then
 * open an admin-password prompt. Its OK button attaches a P2PListener to the device and sends
 * either a set or an auth command. The listener's reply handler opens the next screen, shows an
 * error toast, or, when the typed password equals the def_code string, chains into the forced
 * change flow, which shows a tip dialog and then a form that checks two entries before sending a
 * new admin password or security code. The index, default flag and pending password sit in
 * companion fields shared by every dialog and listener, so a reply reads whatever the most recent
 * call stored.
 */
package com.lorsatec.omguardmonitor.gcm.view

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.lorsatec.omguardmonitor.gcm.DISetupActivity
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.fragment.DeviceListFragment
import com.lorsatec.omguardmonitor.gcm.model.EditTextInputFilter
import com.lorsatec.omguardmonitor.gcm.old.ActivityScAdvancedSetting
import com.lorsatec.sdk.cloud.web.JswOmgWebController
import com.lorsatec.sdk.database.DatabaseHelper
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.P2PListener

/**
 * Holds no instance state; every member lives in the companion object and is called as Alert.x.
 */
class Alert {

    /**
     * Callback for the view-password change flow: successful() runs after the device confirms the
     * new security code, and failure() runs on a form check error or a failed command reply.
     */
    interface ChangePasswordResult {
        fun successful()
        fun failure()
    }

    companion object {

        /**
         * Set only by the three-argument showForceChangeViewPasswordDialog and never reset to null
         * in this code, so once set it also receives results from later change attempts.
         */
        private var changePasswordResult: ChangePasswordResult? = null
        /**
         * Written when the user presses OK or Save and read later by the reply listeners to decide
         * whether to chain into the forced change form, so it must be set before the command goes
         * out.
         */
        private var defaultPasswordUsed = false
        /**
         * Index into the device manager; each entry point writes it before showing a dialog, and
         * the click handlers and reply listeners read it afterwards. It stays -1 until the first
         * entry point runs.
         */
        private var p2pIndex = -1
        private const val VERIFY_DI_SETUP = 0
        private const val VERIFY_ADMIN_SETING = 1
        /**
         * Values for passwordType in showForceChangePasswordDialog. They reuse 0 and 1 from the
         * verification constants above, so a constant from one set must not be passed where the
         * other is expected.
         */
        private const val ADMIN_PASSWORD = 1
        private const val VIEW_PASSWORD = 0
        /**
         * New view password kept between sending requestSetSecurityCode and the success reply,
         * where it is written to the device, the database and the cloud account, then set back to
         * null.
         */
        private var devicePassword: String? = null

        /**
         * Alert with a single button; the null click listener means the button only closes the
         * dialog. Wrapping the context with AlertDialogCustom makes the builder use that style.
         */
        fun showDialog(context: Context, title: String, message: String, btnTitle: String){
            val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
            builder.setIcon(android.R.drawable.ic_dialog_alert)
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setPositiveButton(btnTitle, null)
            builder.show()
        }

        fun showToast(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        /**
         * Overload taking a string resource id instead of text, used by the dialogs and listeners
         * below for their error tips.
         */
        fun showToast(context: Context, message: Int) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }


        /**
         * Stores the callback in the shared field and then starts the same flow as the
         * two-argument overload.
         */
        fun showForceChangeViewPasswordDialog(
            activity: Activity,
            p2pDeviceIndex: Int,
            changePasswordResult: ChangePasswordResult
        ) {
            Alert.changePasswordResult = changePasswordResult
            showForceChangeViewPasswordDialog(activity, p2pDeviceIndex)
        }

        /**
         * The listener passed on here is used only by the admin branch of the form; the view
         * branch makes its own security listener when Save is pressed.
         */
        fun showForceChangeViewPasswordDialog(activity: Activity, p2pDeviceIndex: Int) {
            p2pIndex = p2pDeviceIndex
            showForceChangePasswordDialog(
                activity,
                VIEW_PASSWORD,
                getSecurityListener(activity)
            )
        }


        /**
         * Opens the admin prompt whose successful reply leads to ActivityScAdvancedSetting; this
         * overload passes no cancel listener to the prompt.
         */
        fun verifyAdminPasswordForSetting(activity: Activity, p2pDeviceIndex: Int) {
            verifyAdminPasswordForSetting(activity, p2pDeviceIndex, null)
        }

        fun verifyAdminPasswordForSetting(
            activity: Activity,
            p2pDeviceIndex: Int,
            onCancelListener: View.OnClickListener?
        ) {
            p2pIndex = p2pDeviceIndex
            showAdminVerifyDialog(
                activity,
                VERIFY_ADMIN_SETING,
                getAdvancedSettingListener(activity),
                onCancelListener
            )
        }

        /**
         * Opens the admin prompt whose successful reply leads to DISetupActivity; this overload
         * passes no cancel listener to the prompt.
         */
        fun verifyAdminPasswordForDiSetup(activity: Activity, p2pDeviceIndex: Int) {
            verifyAdminPasswordForDiSetup(activity, p2pDeviceIndex, null)
        }

        fun verifyAdminPasswordForDiSetup(
            activity: Activity,
            p2pDeviceIndex: Int,
            onCancelListener: View.OnClickListener?
        ) {
            p2pIndex = p2pDeviceIndex
            showAdminVerifyDialog(
                activity,
                VERIFY_DI_SETUP,
                getDiSetupListener(activity),
                onCancelListener
            )
        }

        /**
         * Builds the admin prompt. Nothing is sent until OK is pressed; the reply is then handled
         * by p2pListener, which also reads the index and default flag stored in the companion.
         */
        private fun showAdminVerifyDialog(
            activity: Activity,
            verificationType: Int,
            p2pListener: P2PListener,
            onCancelListener: View.OnClickListener?
        ) {
            val alertDialog = CustomDialog(activity)
            val view =
                activity.layoutInflater.inflate(R.layout.dialog_enter_admin, null)
            val editAdminPassword =
                view.findViewById<View>(R.id.editAdminPassword) as EditText
            val iBtnShowPassword =
                view.findViewById<View>(R.id.btnShowPassword) as ImageButton
            // The eye button toggles this field between hidden and visible text and reapplies the
            // admin password filters.
            iBtnShowPassword.setOnClickListener { v -> switchPasswordInputType(activity, editAdminPassword, v) }

            alertDialog.setContentView(view)
                .setRightButton(activity.getString(R.string.btn_ok), object :
                    View.OnClickListener {
                    override fun onClick(v: View) {
                        // Computed before any command is sent, so the reply listener can tell
                        // whether the user logged in with the default code and must be forced to
                        // change it.
                        defaultPasswordUsed =
                            editAdminPassword.text.toString() == activity.getString(R.string.def_code)
                        // The !! throws if the device manager has not been created yet; the index
                        // is the one stored by the entry point.
                        val device = DeviceListFragment.mP2PDevManager!!
                            .getDevice(p2pIndex)
                        // The listener is added before sending so that the reply is caught; each
                        // listener removes itself once its matching response command arrives.
                        device.addP2PListener(p2pListener)
                        // DI setup always sends setAdminPassword with the typed text as both
                        // arguments. Settings send it only for the default code and use
                        // authAdminPassword otherwise, which is why the settings listener handles
                        // both response commands.
                        when (verificationType) {
                            VERIFY_DI_SETUP -> {
                                device.setAdminPassword(
                                    editAdminPassword.text.toString(),
                                    editAdminPassword.text.toString()
                                )
                            }
                            VERIFY_ADMIN_SETING -> {
                                if (defaultPasswordUsed) {
                                    device.setAdminPassword(
                                        editAdminPassword.text.toString(),
                                        editAdminPassword.text.toString()
                                    )
                                } else {
                                    device.authAdminPassword(editAdminPassword.text.toString())
                                }
                            }
                        }
                    }
                })
                .setLeftButton(activity.getString(R.string.btn_cancel), onCancelListener)
                .setCancelable(false)
                .show()
            alertDialog.setOnDismissListener { }
        }

        /**
         * Forced password change. A tip dialog shows first, and its OK opens the form; Save checks
         * the two entries and, if they pass, sends the change with the default code as the current
         * password.
         */
        internal fun showForceChangePasswordDialog(
            activity: Activity,
            passwordType: Int,
            p2pListener: P2PListener
        ) {
            val forceChangeAdminPasswordDialog = CustomDialog(activity)
            val view = activity.layoutInflater.inflate(
                R.layout.fragment_device_list_admin_and_security_code,
                null
            )

            // Relabels the two fields for the view password; for ADMIN_PASSWORD the layout's own
            // labels stay.
            if (passwordType == VIEW_PASSWORD) {
                val txtvNewPwd = view.findViewById<View>(R.id.textViewNewPassword) as TextView
                txtvNewPwd.setText(R.string.txtDeviceNewPassword)
                val txtvConfirmPwd =
                    view.findViewById<View>(R.id.textViewConfirmPassword) as TextView
                txtvConfirmPwd.setText(R.string.txtDeviceConfirmPassword)
            }

            val editNewPassword = view.findViewById<View>(R.id.editTextNewPassword) as EditText
            val iBtnShowNewPassword = view.findViewById<View>(R.id.btnShowNewPassword) as ImageButton
            // Both eye buttons use the admin password rules and length limit, also for the view
            // password.
            iBtnShowNewPassword.setOnClickListener { v -> switchPasswordInputType(activity, editNewPassword, v) }

            val editConfirmPassword: EditText =
                view.findViewById<View>(R.id.editTextConfirmPassword) as EditText
            val iBtnShowConfirmPassword =
                view.findViewById<View>(R.id.btnShowConfirmPassword) as ImageButton
            iBtnShowConfirmPassword.setOnClickListener { v ->
                switchPasswordInputType(
                    activity,
                    editConfirmPassword,
                    v
                )
            }


            forceChangeAdminPasswordDialog.setContentView(view)
                .setCancelable(false)
                .setRightButton(activity.getString(R.string.btn_save), object :
                    View.OnClickListener {
                    override fun onClick(v: View) {
                        // The default code is sent below as the current password, so this flow
                        // assumes the device still uses it.
                        val pwd = activity.getString(R.string.def_code)
                        val newPwd: String = editNewPassword.text.toString()
                        val confirmPwd: String = editConfirmPassword.text.toString()
                        defaultPasswordUsed = newPwd == pwd
                        // Stays -1 when the command is sent; string resource ids are positive, so
                        // the check at the end is true only for a failed entry check.
                        var resId = -1
                        // Checks run in order: empty field, mismatch, equal to default. Example:
                        // new "1234" and confirm "1235" with ADMIN_PASSWORD skips the first check
                        // and fails the second, giving tips_new_admin_passwords_do_not_match.
                        if (newPwd.isEmpty() || confirmPwd.isEmpty()) {
                            resId = R.string.tips_all_columns_need_to_be_filled
                        } else if (newPwd != confirmPwd) {
                            resId = if (passwordType == ADMIN_PASSWORD)
                                R.string.tips_new_admin_passwords_do_not_match
                            else
                                R.string.tips_new_passwords_do_not_match
                        } else {
                            // A new password equal to the default code is refused with a failure
                            // tip and the form stays open.
                            if (defaultPasswordUsed) {
                                resId = if (passwordType == ADMIN_PASSWORD)
                                    R.string.tips_fail_set_admin_password
                                else
                                    R.string.tips_fail_set_password
                            } else {
                                val device = DeviceListFragment.mP2PDevManager!!
                                    .getDevice(p2pIndex)
                                if (passwordType == ADMIN_PASSWORD) {
                                    device.addP2PListener(p2pListener)
                                    // Sends the default code as the current admin password and the
                                    // confirmed entry as the new one; the reply goes to the
                                    // listener that started this flow.
                                    device.setAdminPassword(
                                        pwd,
                                        editConfirmPassword.text.toString()
                                    )
                                } else {
                                    // Kept so the security listener can save the new code once the
                                    // device confirms it.
                                    devicePassword = newPwd
                                    device.addP2PListener(getSecurityListener(activity))
                                    device.requestSetSecurityCode(
                                        activity.getString(R.string.def_code),
                                        newPwd
                                    )
                                }
                                // Dismissed only after a command is sent; on every failed check
                                // the form stays open for correction.
                                forceChangeAdminPasswordDialog.dismiss()
                            }
                        }
                        // Each failed check shows its tip and, if a callback was registered,
                        // reports failure.
                        if (resId > 0) {
                            showToast((activity), resId)
                            if (changePasswordResult != null) {
                                changePasswordResult!!.failure()
                            }
                        }

                    }
                })
            //Dialog to tell users that they must change the default password
            val forceChangeAdminPasswordTipDialog =
                CustomDialog(activity)
            // The form is reached only through this tip's OK button, and both dialogs are made
            // non-cancelable, so back presses do not close them.
            forceChangeAdminPasswordTipDialog.setContentText(
                activity.getString(R.string.tips_equal_default_pwd)
            )
            forceChangeAdminPasswordTipDialog.setRightButton(
                activity.getString(R.string.btn_ok),
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        forceChangeAdminPasswordDialog.show()
                    }
                })
            forceChangeAdminPasswordTipDialog.setCancelable(false)
            forceChangeAdminPasswordTipDialog.show()
        }

        /**
         * Handles the reply to setAdminPassword sent from the DI setup prompt or from the admin
         * branch of the forced change form.
         */
        private fun getDiSetupListener(activity: Activity): P2PListener {
            return object :
                P2PListener {
                override fun onCommandRecieved(
                    did: Long,
                    cmd: Int,
                    data: Any?,
                    dev: Any?) {
                    // 6: admin password command result
                    if (cmd == P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD) {
                        // Dialogs, toasts and startActivity are posted to the UI thread; the
                        // listener removal below runs at once on the calling thread, before the
                        // posted block.
                        activity.runOnUiThread {
                            // data is cast to Int; any result code not listed here shows nothing.
                            when (data as Int) {
                                P2PDev.COMMAND_RESP_SUCCESSFUL -> {
                                    Log.v("hsc", "DI Setup")
                                    if (defaultPasswordUsed) {
                                        // this is the listener object, not the lambda, so the same
                                        // listener is reused for the follow-up set command sent
                                        // from the form.
                                        showForceChangePasswordDialog(activity, ADMIN_PASSWORD,this)
                                    } else {
                                        val intent =
                                            Intent()
                                        intent.setClass(activity, DISetupActivity::class.java)
                                        // The next screen gets the device index through the
                                        // "index" extra.
                                        intent.putExtra("index", p2pIndex)
                                        activity.startActivity(intent)
                                    }
                                }
                                P2PDev.COMMAND_RESP_FAIL ->{
                                    showToast((activity), R.string.tips_fail_send_command)
                                }
                                P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD -> {
                                    showToast((activity), R.string.wrong_admin_password)
                                }
                            }
                        }
                        (dev as P2PDev).removeP2PListener(this)
                    }
                }

                override fun onStatusUpdated(
                    did: Long,
                    status: Int,
                    data: Any?,
                    dev: Any?) { }
            }
        }

        /**
         * Handles both reply commands because the settings prompt sends authAdminPassword or, for
         * the default code, setAdminPassword.
         */
        private fun getAdvancedSettingListener(activity: Activity): P2PListener {
            return object :
                P2PListener {
                override fun onCommandRecieved(
                    did: Long,
                    cmd: Int,
                    data: Any?,
                    dev: Any?) {
                    // 11: advanced setting lock check result, 6: admin password command result
                    if (cmd == P2PDev.COMMAND_RESP_AUTH_ADMIN_PASSWORD) {
                        activity.runOnUiThread {
                            when (data as Int) {
                                P2PDev.COMMAND_RESP_SUCCESSFUL -> {
                                    val intent = Intent()
                                    intent.setClass(activity, ActivityScAdvancedSetting::class.java)
                                    intent.putExtra("index", p2pIndex)
                                    activity.startActivity(intent)
                                }
                                P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD -> {
                                    showToast((activity), R.string.wrong_admin_password)
                                }
                                // Auth can also fail because the advanced settings are locked by
                                // another user, which gets its own toast.
                                P2PDev.COMMAND_RESP_FAIL_LOCKED_BY_OTHER_USER -> {
                                    showToast((activity), R.string.toast_adv_set_locked_by_other_user)
                                }
                            }
                        }
                        (dev as P2PDev).removeP2PListener(this)

                    } else if (cmd == P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD) {
                        // Same handling as the DI setup listener, but success without the default
                        // code opens ActivityScAdvancedSetting.
                        activity.runOnUiThread {
                            when (data as Int) {
                                P2PDev.COMMAND_RESP_SUCCESSFUL -> {
                                    if (defaultPasswordUsed) {
                                        showForceChangePasswordDialog(activity, ADMIN_PASSWORD,this)
                                    } else {
                                        val intent = Intent()
                                        intent.setClass(activity, ActivityScAdvancedSetting::class.java)
                                        intent.putExtra("index", p2pIndex)
                                        activity.startActivity(intent)
                                    }
                                }
                                P2PDev.COMMAND_RESP_FAIL -> {
                                    showToast((activity), R.string.tips_fail_send_command)
                                }
                                P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD -> {
                                    showToast((activity), R.string.wrong_admin_password)
                                }
                            }
                        }
                        (dev as P2PDev).removeP2PListener(this)
                    }
                }

                override fun onStatusUpdated(
                    did: Long,
                    status: Int,
                    data: Any?,
                    dev: Any?) { }
            }
        }

        /**
         * Handles the reply to requestSetSecurityCode; on success it saves the new code and
         * reports to the registered callback.
         */
        internal fun getSecurityListener(activity: Activity): P2PListener {
            return object :
                P2PListener {
                override fun onCommandRecieved(
                    did: Long,
                    cmd: Int,
                    data: Any?,
                    dev: Any?) {
                    // 12: set security code result
                    if (cmd == P2PDev.COMMAND_RESP_SET_PASSWORD) {
                        activity.runOnUiThread {
                            when (data as Int) {
                                P2PDev.COMMAND_RESP_SUCCESSFUL ->{
                                    // With no pending password nothing is saved, but success is
                                    // still reported.
                                    if(devicePassword != null) {
                                        val device = (dev as P2PDev)
                                        device.setView_pwd(devicePassword)

                                        // The password is stored encoded by DatabaseHelper in the
                                        // view_pwd column.
                                        val value = ContentValues()
                                        value.put(
                                            "view_pwd",
                                            DatabaseHelper.encodeString(devicePassword)
                                        )

                                        try {
                                            // The TabCameras row is chosen by the device's _id
                                            // converted to Int.
                                            DatabaseHelper.update(
                                                activity,
                                                "TabCameras",
                                                value,
                                                device.get_id().toInt())

                                            // The cloud record is updated only when the web
                                            // controller is logged in: did, name and the new
                                            // password are set before editDid sends them.
                                            val controller = JswOmgWebController.getWebController(activity,
                                                activity.getString(R.string.config_cloud_server_domain)
                                            )
                                            if(controller.isLogined()){
                                                controller.setDid(device.dev_id1)
                                                controller.setName(device.cam_name)
                                                controller.setPassword(device.view_pwd)
                                                controller.editDid()
                                            }

                                        }catch (e: Exception){ e.printStackTrace() }

                                        // Reset after the try block, so the pending password is
                                        // cleared even when the database or cloud call throws.
                                        devicePassword = null
                                    }
                                    changePasswordResult?.successful()
                                }
                                // Other result codes neither show a toast nor call the callback.
                                P2PDev.COMMAND_RESP_FAIL -> {
                                    showToast((activity), R.string.tips_fail_send_command)
                                    changePasswordResult?.failure()
                                }
                            }
                        }
                        (dev as P2PDev).removeP2PListener(this)
                    }
                }

                override fun onStatusUpdated(
                    did: Long,
                    status: Int,
                    data: Any?,
                    dev: Any?) { }
            }
        }

        /**
         * Switch admin password input between "hiding inputs" and "Plain Text", and also apply filters that limit the length and reject invalid characters.
         * @param context Context
         * @param editText EditText
         * @param showPassword View
         */
        fun switchPasswordInputType(context: Context, editText: EditText, showPassword: View) {
            switchInputType(
                context, editText, showPassword,
                R.string.rule_admin_password,
                context.resources.getInteger(R.integer.rule_password_length_max)
            )
        }

        /**
         * Switch Wi-Fi password input between "hiding inputs" and "Plain Text", and also apply filters that limit the length and reject invalid characters.
         * @param context Context
         * @param editText EditText
         * @param showPassword View
         */
        fun switchWiFiPasswordInputType(context: Context, editText: EditText, showPassword: View) {
            switchInputType(
                context, editText, showPassword,
                R.string.rule_wifi_password,
                context.resources.getInteger(R.integer.rule_wifi_password_length_max)
            )
        }

        /**
         * Switch inputs between "hiding inputs" and "Plain Text", and also apply filters that limit the length and
         * reject invalid characters.
         * @param context Context
         * @param editText EditText
         * @param showPassword View
         * @param filterResId int
         * @param maxLength int
         */
        fun switchInputType(
            context: Context,
            editText: EditText, showPassword: View, filterResId: Int, maxLength: Int
        ) {
            // TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_VISIBLE_PASSWORD (144) gives 145,
            // visible text; the hidden form is 1 + 128 = 129. Any value other than 145, including
            // plain text, goes to the else branch and becomes visible.
            if (editText.inputType == android.text.InputType.TYPE_CLASS_TEXT + android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                editText.inputType =
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD + android.text.InputType.TYPE_CLASS_TEXT
                showPassword.isActivated = false
            } else {
                editText.inputType =
                    android.text.InputType.TYPE_CLASS_TEXT + android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                showPassword.isActivated = true
            }
            // The filter array replaces whatever filters the field had; a maxLength of zero or
            // less leaves only the character filter with no length cap.
            if (maxLength > 0) {
                editText.filters = arrayOf<InputFilter>(EditTextInputFilter(context, filterResId), InputFilter.LengthFilter(maxLength))
            } else {
                editText.filters = arrayOf<InputFilter>(
                    EditTextInputFilter(context, filterResId)
                )
            }
            // Puts the cursor after the last character, since changing the input type can move it.
            editText.setSelection(editText.text.length)
        }
    }
}
