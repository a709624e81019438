/*
 * Presents the device-name step used for an existing device, built from the same layout as
 * SelectDeviceNameFragment. It reports user actions as WizardFlowEvent posts on the default
 * EventBus using the SELECT_EXIST_DEVICE_NAME codes. Setup in onCreateView wires the back arrow,
 * the manual-input button and the Next button, and each sends through postEventBus. While resumed,
 * the fragment also subscribes to the bus and answers a back-press event with this step's back
 * code, so both back paths look the same to the listener.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SelectExistDeviceNameFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_wizard_select_device_name, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        val imgBtnLeft: ImageButton = view.findViewById(R.id.imgBtnLeft) as ImageButton
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener { postEventBus(WizardFlowEvent.SELECT_EXIST_DEVICE_NAME_BACK, null) }

        val textViewHeaderTitle: TextView = view.findViewById(R.id.textViewHeaderTitle) as TextView
        textViewHeaderTitle.setText(R.string.device_name)
    }

    private fun initFunctionsSet(view: View) {
        // The Next listener below captures this group, so the checked button is read when Next is
        // clicked, not when the view is built.
        val radioGroup: RadioGroup = view.findViewById(R.id.radioGroup1) as RadioGroup

        val button: Button = view.findViewById(R.id.btnManualInput) as Button
        button.setOnClickListener { postEventBus(WizardFlowEvent.SELECT_EXIST_DEVICE_NAME_MANUAL_INPUT, null) }

        val btnNext: Button = view.findViewById(R.id.btnNext) as Button
        btnNext.setOnClickListener {
            val checkedRadioButtonId = radioGroup.checkedRadioButtonId
            when (checkedRadioButtonId) {
                // Any checked id outside these three leaves the click without effect, and so does
                // -1 when nothing is checked. As a result, Next never posts an empty or unknown
                // name.
                R.id.radioButtonFrontDoor, R.id.radioButtonBackDoor, R.id.radioButtonOffice -> {
                    val radioButton: RadioButton = view.findViewById(checkedRadioButtonId) as RadioButton
                    postEventBus(WizardFlowEvent.SELECT_EXIST_DEVICE_NAME_NEXT, radioButton.text.toString())
                }
                else -> {
                }
            }
        }
    }

    /**
     * Builds a fresh event on each call and posts it to the process-wide default bus. This
     * fragment receives its own posts while registered, but it acts only on BACK_PRESS.
     */
    private fun postEventBus(event: Int, pObject: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.event = event
        wizardFlowEvent.`object` = pObject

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

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        when (event.event) {
            // Event -1 is handled like the title bar back button
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.SELECT_EXIST_DEVICE_NAME_BACK, null)
            }
            else -> {
            }
        }
    }

    companion object {
        fun newInstance(): SelectExistDeviceNameFragment {
            return SelectExistDeviceNameFragment()
        }
    }
}
