/*
 * A wizard screen that collects a device name and reports the user's choices as WizardFlowEvent
 * posts on the default EventBus. onCreateView inflates the layout, then wires the title-bar back
 * button and the name field with its Next button. The fragment is registered on the bus only
 * between onResume and onPause. While registered, a BACK_PRESS event is turned into the same back
 * event the title-bar button posts.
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

class ManualInputExistDeviceNameFragment : android.app.Fragment() {

    /**
     * Stays null until onCreateView runs initFunctionsSet.
     */
    var btnNext: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(R.layout.fragment_wizard_manual_input_device_name, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)

    }


    private fun initTitleBar(view: View) {
        // Set the title bar left icon as back image button
        val imgBtnLeft: ImageButton = view.findViewById<ImageButton>(R.id.imgBtnLeft)!!
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener{
            // Go back previous fragment (event 90).
            postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_2_BACK, null)
        }
        // Set title string
        val textView: TextView = view.findViewById(R.id.textViewHeaderTitle)
        textView.setText(R.string.device_name)
    }

    private fun initFunctionsSet(view: View) {
        val editDeviceName = view.findViewById<EditText>(R.id.editDeviceName)!!
        btnNext = view.findViewById(R.id.btnNext)
        // The watcher gets both the field and the Next button; the cast throws if btnNext was not
        // found in the layout.
        editDeviceName.addTextChangedListener(P2PDevManager.getCameraNameWatcher(editDeviceName, btnNext as View))
        // Next button: post the entered name (event 91)
        btnNext!!.setOnClickListener {
            // An empty field posts nothing, but a name of only spaces still passes because length
            // counts every character.
            if(editDeviceName.text.length > 0){
                postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_2_NEXT, editDeviceName.text.toString())
            }
        }
    }

    companion object {
        fun newInstance(): ManualInputExistDeviceNameFragment {
            return ManualInputExistDeviceNameFragment()
        }
    }

    /**
     * Each call builds a new event, sets the code before the payload, and posts it synchronously
     * to the default bus.
     */
    private fun postEventBus(eventCode: Int, obj: Any?) {
        val eventInfo: WizardFlowEvent = WizardFlowEvent()
        eventInfo.setEvent(eventCode)
        eventInfo.setObject(obj)
        EventBus.getDefault().post(eventInfo)
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause keeps the subscription limited to the
        // resumed state.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * BACKGROUND mode runs the handler off the main thread; this is fine because it only posts and
     * touches no views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        // On cancel (-1), go back to the previous scene (90)
        when (event.event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_2_BACK, null)
            }
        }

    }
}
