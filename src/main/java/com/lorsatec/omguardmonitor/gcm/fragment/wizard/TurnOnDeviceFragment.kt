/*
 * Shows the wizard step that asks whether the device is on. It inflates its layout, sets the
 * header title and guide text, and makes the back, yes and no buttons post distinct
 * WizardFlowEvent codes with a null object on the default EventBus. The wizard host reacts to
 * those events, and this fragment keeps no state. It listens on the bus only between onResume and
 * onPause, so a BACK_PRESS broadcast gets this step's back event only while the step is resumed.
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

class TurnOnDeviceFragment : Fragment() {

    companion object {

        /**
         * Builds the fragment without an arguments bundle.
         */
        fun newInstance(): TurnOnDeviceFragment {
            return TurnOnDeviceFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView =
            inflater!!.inflate(R.layout.fragment_wizard_turn_on_device, container, false)
        setupViewComponents(rootView)
        return rootView
    }

    private fun setupViewComponents(view: View?) {
        initTitleBar(view)
        initTips(view)
        initFunctionsSet(view)

    }

    private fun initTitleBar(view: View?) {
        val btnLeft: ImageButton = view!!.findViewById<ImageButton>(R.id.imgBtnLeft)
        btnLeft.setImageResource(R.drawable.btn_select_back)
        btnLeft.setOnClickListener {
            postEventBus(WizardFlowEvent.TURN_ON_DEVICE_BACK, null)
        }

        val title: TextView = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        title.setText(R.string.turn_on_device)
    }


    private fun initTips(view: View?) {
        val tipsTextView = view!!.findViewById<TextView>(R.id.trunOnDeviceTips)
        // The guide text comes from a string resource and is set in code each time the view is
        // created.
        tipsTextView.setText(getString(R.string.turn_on_device_1_guide))
    }

    private fun initFunctionsSet(view: View?) {
        val btnYes = view!!.findViewById<Button>(R.id.btnYes)
        btnYes.setOnClickListener {
            postEventBus(WizardFlowEvent.TURN_ON_DEVICE_YES, null)
        }

        val btnNo = view.findViewById<Button>(R.id.btnNo)
        btnNo.setOnClickListener {
            postEventBus(WizardFlowEvent.TURN_ON_DEVICE_NO, null)
        }
    }


    /** eventbus for wizard flow **/
    private fun postEventBus(event: Int, obj: Any?) {
        // Each post uses a new event object, so listeners never get a reused instance.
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
     * Runs off the main thread; since this fragment also receives the events it posts, only
     * BACK_PRESS is acted on and the rest are dropped.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(wizardFlowEvent: WizardFlowEvent) {
        // event -1 from the wizard flow is answered with the same event as the back button
        when (wizardFlowEvent.event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.TURN_ON_DEVICE_BACK, null)
            }
        }
    }
}
