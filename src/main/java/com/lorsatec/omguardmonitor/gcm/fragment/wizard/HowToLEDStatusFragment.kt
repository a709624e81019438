/*
 * Shows an informational wizard page with a back button and an OK button. Each way of leaving the
 * page becomes a WizardFlowEvent posted on the default EventBus. onCreateView inflates the layout
 * and wires the title bar and the OK button, and the back button, the OK button and an incoming
 * BACK_PRESS event all end in postEventBus. The fragment listens on the bus only between onResume
 * and onPause, so a BACK_PRESS posted while it is paused does not reach it.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A simple [Fragment] subclass.
 *
 */
class HowToLEDStatusFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflater is forced non-null, and attachToRoot is false because the fragment manager
        // adds the returned view to container itself.
        val view: View = inflater!!.inflate(R.layout.fragment_wizard_how_to_led_status, container, false)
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
                postEventBus(WizardFlowEvent.HOW_TO_LED_STATUS_BACK, null)
            }
        })

        val tvTitle: TextView = view.findViewById(R.id.textViewHeaderTitle)
        tvTitle.setText(R.string.how_to_led_status)
    }

    private fun initFunctionsSet(view: View) {
        val btnOK: Button = view.findViewById(R.id.btnOK)
        btnOK.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                postEventBus(WizardFlowEvent.HOW_TO_LED_STATUS_OK, null)
            }
        })
    }

    /**
     * obj travels as the event's payload; every call on this page passes null.
     */
    private fun postEventBus(event: Int, obj: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.setEvent(event)
        wizardFlowEvent.setObject(obj)
        EventBus.getDefault().post(wizardFlowEvent)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause; greenrobot EventBus throws if the same subscriber
        // is registered twice, so the two calls must stay balanced.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * With BACKGROUND, a post made on the main thread is delivered on an EventBus worker thread.
     * This fragment also posts WizardFlowEvents while registered, so its own events arrive here
     * too; only BACK_PRESS matches, and the rest fall through.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        when (event.event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.HOW_TO_LED_STATUS_BACK, null)
            }
        }
    }

    companion object {
        fun newInstance(): HowToLEDStatusFragment {
            return HowToLEDStatusFragment()
        }
    }
}
