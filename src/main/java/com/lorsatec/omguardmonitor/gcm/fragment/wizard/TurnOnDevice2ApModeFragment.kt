/*
 * Shows one wizard step. It inflates its layout, starts the frame animation in its image view,
 * sets the header title and wires the back, yes and no buttons. Each button only posts a new
 * WizardFlowEvent with its own event code and a null object on the default EventBus, and the
 * wizard host picks the next step. The fragment subscribes to that bus between onResume and
 * onPause, so a BACK_PRESS broadcast becomes this step's back event only while the step is
 * resumed.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TurnOnDevice2ApModeFragment : Fragment() {


    companion object {

        /**
         * Creates the fragment with no arguments bundle; all of its setup happens in onCreateView.
         */
        fun newInstance(): TurnOnDevice2ApModeFragment {
            return TurnOnDevice2ApModeFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView =
            inflater!!.inflate(R.layout.fragment_wizard_turn_on_device_ap_mode, container, false)
        setupViewComponents(rootView)
        return rootView
    }

    /**
     * Runs the three setup steps on the root that was just inflated; each step dereferences the
     * view with !!.
     */
    private fun setupViewComponents(view: View?) {
        initTitleBar(view)
        initanimation(view)
        initFunctionsSet(view)

    }

    private fun initTitleBar(view: View?) {
        val btnLeft : ImageButton = view!!.findViewById<ImageButton>(R.id.imgBtnLeft)
        btnLeft.setImageResource(R.drawable.btn_select_back)
        btnLeft.setOnClickListener{
            postEventBus(WizardFlowEvent.TURN_ON_DEVICE_2_AP_MODE_BACK, null)
        }

        val title: TextView = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        title.setText(R.string.turn_on_device)
    }


    private fun initanimation(view: View?) {
        val animationImageView = view!!.findViewById<ImageView>(R.id.imageViewAnimation)
        // The cast requires the layout to give imageViewAnimation an AnimationDrawable; starting
        // it here runs the frames as soon as the view is built.
        val frameAnimation : AnimationDrawable = animationImageView.getDrawable() as AnimationDrawable
        frameAnimation.start()
    }

    private fun initFunctionsSet(view: View?) {
        val btnYes = view!!.findViewById<Button>(R.id.btnYes)
        btnYes.setOnClickListener{
            postEventBus(WizardFlowEvent.TURN_ON_DEVICE_2_AP_MODE_YES, null)
        }

        val btnNo = view.findViewById<Button>(R.id.btnNo)
        btnNo.setOnClickListener{
            postEventBus(WizardFlowEvent.TURN_ON_DEVICE_2_AP_MODE_NO, null)
        }
    }


    /** eventbus for wizard flow **/
    private fun postEventBus(event: Int, obj: Any?) {
        // A new event object is built for every post, so successive events share no state.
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
     * Delivered off the main thread; since this subscriber also receives the events it posts,
     * every code except BACK_PRESS falls through the when and is ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(wizardFlowEvent: WizardFlowEvent) {
        // event -1 from the wizard flow is answered with the same event as the back button
        when (wizardFlowEvent.event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.TURN_ON_DEVICE_2_AP_MODE_BACK, null)
            }
        }
    }
}
