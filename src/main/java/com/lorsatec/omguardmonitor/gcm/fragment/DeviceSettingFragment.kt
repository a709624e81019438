/*
 * Edits the name, ID and password of one stored P2P device. newInstance records the device index
 * in the companion object. onCreateView then reads that index to fetch the device from
 * P2PDevManager and fill the three fields. Save writes the fields back through the manager only
 * when all three are non-empty, then stops the device's connection and finishes the host activity.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.sdk.p2p.device.P2PDev

class DeviceSettingFragment : KeyEventHandledFragment() {

    /**
     * Set by setupParameters only when p2pIndex is zero or more. The field fills and the save
     * handler dereference it with !!.
     */
    private var p2pDevice: P2PDev? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_device_setting, container, false)
        // Must run before setupViewComponents, because the edit fields are filled from p2pDevice.
        setupParameters()
        setupViewComponents(view)
        return view
    }

    private fun setupParameters() {
        if (p2pIndex >= 0) {
            p2pDevice = P2PDevManager.getInstance(activity).getDevice(p2pIndex)
        }
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        view.findViewById<ImageButton>(R.id.imgBtnLeft).run {
            setImageResource(R.drawable.btn_select_back)
            setOnClickListener { onBackPress() }
        }
        // The header shows the edit_device string with a back button on the left.
        view.findViewById<TextView>(R.id.textViewHeaderTitle).setText(R.string.edit_device)
    }

    private fun initFunctionsSet(view: View) {
        val editDeviceName = view.findViewById<EditText>(R.id.editDeviceName).apply {
            setText(p2pDevice!!.cam_name)
        }
        val editDeviceId = view.findViewById<EditText>(R.id.editDeviceId).apply {
            setText(p2pDevice!!.dev_id1)
        }
        val editDevicePassword = view.findViewById<EditText>(R.id.editDevicePassword).apply {
            setText(p2pDevice!!.view_pwd)
        }
        view.findViewById<ImageButton>(R.id.btnShowPassword)
            .setOnClickListener {
                Alert.switchPasswordInputType(activity, editDevicePassword, it)
            }
        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Elvis binds tighter than >, so each test reads (length ?: 0) > 0. If any field is
            // empty, the tap does nothing.
            if (editDeviceName?.text?.length ?: 0 > 0
                && editDeviceId?.text?.length ?: 0 > 0
                && editDevicePassword?.text?.length ?: 0 > 0
            ) {

                P2PDevManager.getInstance(activity).updateDevice(
                    p2pIndex,
                    editDeviceName.text.toString(), editDeviceId.text.toString(),
                    editDevicePassword.text.toString()
                )
                // Runs after updateDevice, on the device instance fetched when the view was
                // created.
                p2pDevice!!.stopConn(true)
                onBackPress()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onBackPress() {
        // Back closes the host activity instead of popping the fragment.
        activity.finish()
    }

    companion object {
        /**
         * Shared by every instance. Each newInstance call overwrites it, so view creation reads
         * whatever index was passed last.
         */
        var p2pIndex = -1

        fun newInstance(p2pIndex: Int): DeviceSettingFragment {
            this.p2pIndex = p2pIndex
            return DeviceSettingFragment()
        }
    }

}
