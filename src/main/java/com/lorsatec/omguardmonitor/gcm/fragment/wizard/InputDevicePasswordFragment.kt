/*
 * Collects the password for a device whose name and id are held in the companion's
 * wizardParameters. It adds the device through P2PDevManager and, when the checks pass, posts
 * INPUT_DEVICE_PASSWORD_NEXT on the default EventBus. newInstance must be called before the Next
 * button is tapped, since it stores the parameters that the click handler dereferences with !!.
 * The back button and a BACK_PRESS event both post INPUT_DEVICE_PASSWORD_BACK. Alerts go through
 * showAlert, which moves to the UI thread, and bus events arrive only while the fragment is
 * resumed.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.model.WizardParameters
import com.lorsatec.omguardmonitor.gcm.view.Alert

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 *
 */
class InputDevicePasswordFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater!!.inflate(R.layout.fragment_wizard_input_device_password, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View){
        val btnBack: ImageButton = view.findViewById(R.id.imgBtnLeft)
        btnBack.setImageResource(R.drawable.btn_select_back)
        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                postEventBus(WizardFlowEvent.INPUT_DEVICE_PASSWORD_BACK, null)
            }
        })

        val tvTitle: TextView = view.findViewById(R.id.textViewHeaderTitle)
        tvTitle.setText(R.string.device_password)
    }

    private fun initFunctionsSet(view: View) {
        val editDevicePassword: EditText = view.findViewById(R.id.editDevicePassword)

        val btnShowPassword:ImageButton = view.findViewById(R.id.btnShowPassword)
        btnShowPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Here view is the tapped show-password button, not the inflated layout; it is
                // handed to Alert.switchPasswordInputType together with the activity and the
                // password field.
                Alert.switchPasswordInputType(activity, editDevicePassword, view!!)
            }
        })

        val btnNext: Button = view.findViewById(R.id.btnNext)
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (editDevicePassword != null) {
                    val DevPwd = editDevicePassword.text
                    // An empty field makes the tap do nothing: no alert is shown and no event is
                    // posted.
                    if (DevPwd.length > 0) {
                        // Adds the device with the name and id from wizardParameters and the typed
                        // text. A return of -1 shows the tips_same_did alert and stops before any
                        // event is posted.
                        val ret = P2PDevManager.getInstance(activity).addDevice(
                                wizardParameters!!.deviceName, wizardParameters!!.deviceId,
                                editDevicePassword.getText().toString())
                        if (ret == -1) {
                            showAlert(resources.getString(R.string.tips), resources.getString(R.string.tips_same_did))
                            return
                        }

                        // This comparison runs after addDevice has been called, so a password
                        // equal to R.string.def_code has already reached addDevice; this alert
                        // only keeps NEXT from being posted.
                        if (editDevicePassword.getText().toString().equals(getString(R.string.def_code))) {
                            showAlert(resources.getString(R.string.tips), resources.getString(R.string.tips_equal_default_pwd))
                            return
                        }

                        postEventBus(WizardFlowEvent.INPUT_DEVICE_PASSWORD_NEXT, null)
                    }
                }
            }
        })
    }

    /**
     * Wrapping the dialog in runOnUiThread lets the caller be on any thread; the dialog has a
     * single button labelled with R.string.btn_ok.
     */
    private fun showAlert(title: String, content: String) {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                Alert.showDialog(
                        activity,
                        title,
                        content,
                        resources.getString(R.string.btn_ok))
            }
        })
    }

    private fun postEventBus(event: Int, obj: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.setEvent(event)
        wizardFlowEvent.setObject(obj)
        EventBus.getDefault().post(wizardFlowEvent)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Own posts such as INPUT_DEVICE_PASSWORD_BACK also come back here while registered; only
     * BACK_PRESS is acted on.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        when (event.event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.INPUT_DEVICE_PASSWORD_BACK, null)
            }
        }
    }

    companion object {

        /**
         * Held in the companion, so the value is shared by all instances and stays until the next
         * newInstance call overwrites it.
         */
        var wizardParameters: WizardParameters? = null

        fun newInstance(wizardParameters: WizardParameters): InputDevicePasswordFragment {
            this.wizardParameters = wizardParameters
            return InputDevicePasswordFragment()
        }
    }
}
