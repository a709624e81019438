/*
 * Shows the last wizard screen after a successful camera setup. It sets the header title, hides
 * the back button, and makes OK post SETUP_CAMERA_SUCCESSFUL_OK as a WizardFlowEvent on the
 * default EventBus. Whatever subscribes to that event decides what comes next. While resumed, the
 * fragment is also registered on the bus, but its subscriber ignores every event.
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

class SetupCameraSuccessfulFragment : Fragment() {
    companion object {
        fun newInstance() : SetupCameraSuccessfulFragment {
            return SetupCameraSuccessfulFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view : View = inflater.inflate(R.layout.fragment_wizard_setup_camera_successful, container, false)

        setupViewComponents(view)

        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        val imgBtnLeft : ImageButton = view.findViewById(R.id.imgBtnLeft) as ImageButton
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        // Hidden and given an empty click handler, so this screen offers no way back.
        imgBtnLeft.visibility = View.INVISIBLE
        imgBtnLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

            }
        })

        val viewHeaderTitle : TextView = view.findViewById(R.id.textViewHeaderTitle) as TextView
        viewHeaderTitle.setText(R.string.setup_wizard)
    }

    private fun initFunctionsSet(view: View) {
        val btnOK : Button = view.findViewById(R.id.btnOK) as Button
        // OK is the only control that leads off this screen, and its event carries no payload
        // object.
        btnOK.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                postEventBus(WizardFlowEvent.SETUP_CAMERA_SUCCESSFUL_OK, null)
            }
        })
    }

    private fun postEventBus(event: Int, obj: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.event = event
        wizardFlowEvent.`object` = obj
        EventBus.getDefault().post(wizardFlowEvent)
    }

    /**
     * Registering in onResume and unregistering in onPause must stay paired, because EventBus
     * throws if the same subscriber registers twice.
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
     * BACKGROUND mode runs this off the main thread when the event is posted from the main thread.
     * The body only reads the code.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event : WizardFlowEvent) {
        val eventCode : Int = event.event
    }
}
