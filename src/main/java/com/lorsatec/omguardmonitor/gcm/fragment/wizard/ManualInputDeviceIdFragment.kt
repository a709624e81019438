/*
 * Lets the user type a device id by hand and posts it on the default EventBus as the payload of
 * MANUAL_INPUT_DEVICE_ID_NEXT, but only once it passes P2PDevManager.checkDidPattern. The back
 * button and a BACK_PRESS event both post MANUAL_INPUT_DEVICE_ID_BACK with no payload. The Next
 * handler reads the field when the button is tapped, not while the user types. The fragment
 * listens on the bus only between onResume and onPause.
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
class ManualInputDeviceIdFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_wizard_manual_input_device_id, container, false)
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
                postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_ID_BACK, null)
            }
        })

        val tvTitle: TextView = view.findViewById(R.id.textViewHeaderTitle)
        tvTitle.setText(R.string.input_device_id)
    }

    private fun initFunctionsSet(view: View) {
        val editDeviceId: EditText = view.findViewById(R.id.editDeviceId)

        val btnNext: Button = view.findViewById(R.id.btnNext)
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (editDeviceId != null) {
                    val DId = editDeviceId.text.toString()
                    // The length test runs first, so an empty string never reaches
                    // checkDidPattern. Text that fails either test keeps the user on this page
                    // with no message and no event.
                    if (DId.length > 0 && P2PDevManager.checkDidPattern(DId)) {
                        // The payload is a String copy of the field's text, read again at the
                        // moment of posting.
                        postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_ID_NEXT, editDeviceId.text.toString())
                    }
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
     * Paired with the unregister in onPause; registering the same subscriber twice makes EventBus
     * throw.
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
     * Delivered on a worker thread when posted from the main thread. This fragment's own
     * MANUAL_INPUT_DEVICE_ID events also land here, but only BACK_PRESS triggers a post.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        when (event.event) {
            WizardFlowEvent.BACK_PRESS -> {
            postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_ID_BACK, null)
            }
        }
    }

    companion object {
        fun newInstance(): ManualInputDeviceIdFragment {
            return ManualInputDeviceIdFragment()
        }
    }
}
