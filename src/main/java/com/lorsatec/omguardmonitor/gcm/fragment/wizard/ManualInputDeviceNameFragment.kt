/*
 * Collects a device name and posts it on the default EventBus as the payload of
 * MANUAL_INPUT_DEVICE_NAME_NEXT when the field is not empty. A text watcher from
 * P2PDevManager.getCameraNameWatcher receives both the name field and the Next button, so it sees
 * every edit. The back button and a BACK_PRESS event both post MANUAL_INPUT_DEVICE_NAME_BACK
 * without a payload. Bus events reach the fragment only while it is resumed.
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

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 *
 */
class ManualInputDeviceNameFragment : Fragment() {

    var btnNext: Button? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_wizard_manual_input_device_name, container, false)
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
                postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_BACK, null)
            }
        })

        val tvTitle: TextView = view.findViewById(R.id.textViewHeaderTitle)
        tvTitle.setText(R.string.device_name)
    }

    private fun initFunctionsSet(view: View) {
        val editDeviceName: EditText = view.findViewById(R.id.editDeviceName)

        val btnNext: Button =  view.findViewById(R.id.btnNext)
        // What happens on each edit comes from the watcher that P2PDevManager builds; this class
        // only attaches it, before the click listener is set.
        editDeviceName.addTextChangedListener(P2PDevManager.getCameraNameWatcher(editDeviceName, btnNext))
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val Name = editDeviceName.getText()
                // An empty field ignores the tap. Any other text, including text made only of
                // spaces, is sent exactly as typed.
                if (Name.length > 0) {
                    postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_NEXT, editDeviceName.text.toString())
                }
            }
        })
    }

    private fun postEventBus(event: Int, obj: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.setEvent(event)
        wizardFlowEvent.setObject(obj)
        EventBus.getDefault().post(wizardFlowEvent)
    }

    /**
     * Must stay paired with the unregister in onPause, or EventBus throws on a second registration
     * of this fragment.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * With BACKGROUND, a post from the main thread is handled off the UI thread. This fragment's
     * own posts also arrive here, but only BACK_PRESS leads to a new post.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        when (event.event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_BACK, null)
            }
        }
    }

    companion object {
        fun newInstance(): ManualInputDeviceNameFragment {
            return ManualInputDeviceNameFragment()
        }
    }
}
