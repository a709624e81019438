/*
 * Lets the user type the id of an existing device and posts it on the default EventBus as the
 * payload of MANUAL_INPUT_EXIST_DEVICE_ID_NEXT. It reuses the layout of the manual device-id page
 * but sends its own event constants. The only checks are the watcher from
 * P2PDevManager.getDidWatcher and a non-empty test when Next is tapped. The back button and a
 * BACK_PRESS event both post MANUAL_INPUT_EXIST_DEVICE_ID_BACK, and bus events arrive only while
 * the fragment is resumed.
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
class ManualInputExistDeviceIdFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates the same layout as ManualInputDeviceIdFragment, so both pages depend on the ids
        // imgBtnLeft, textViewHeaderTitle, editDeviceId and btnNext being present in it.
        val view: View = inflater!!.inflate(R.layout.fragment_wizard_manual_input_device_id, container, false)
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
                postEventBus(WizardFlowEvent.MANUAL_INPUT_EXIST_DEVICE_ID_BACK, null)
            }
        })

        val tvTitle: TextView = view.findViewById(R.id.textViewHeaderTitle)
        tvTitle.setText(R.string.input_device_id)
    }

    private fun initFunctionsSet(view: View) {
        val editDeviceId: EditText = view.findViewById(R.id.editDeviceId)

        val btnNext: Button = view.findViewById(R.id.btnNext)
        // The watcher receives both the field and the Next button and sees each edit. The click
        // handler below does not call checkDidPattern the way the manual-id page does.
        editDeviceId.addTextChangedListener(P2PDevManager.getDidWatcher(editDeviceId, btnNext))
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (editDeviceId != null) {
                    val DId = editDeviceId.text
                    // An empty field ignores the tap. Otherwise the text is re-read as a String
                    // for the payload.
                    if (DId.length > 0) {
                        postEventBus(WizardFlowEvent.MANUAL_INPUT_EXIST_DEVICE_ID_NEXT, editDeviceId.text.toString())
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
     * Paired with the unregister in onPause; a second register of the same subscriber makes
     * EventBus throw.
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
     * Also receives this fragment's own MANUAL_INPUT_EXIST_DEVICE_ID events while registered; only
     * BACK_PRESS matches, so the others cause no further post.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        when (event.event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.MANUAL_INPUT_EXIST_DEVICE_ID_BACK, null)
            }
        }
    }

    companion object {
        fun newInstance(): ManualInputExistDeviceIdFragment {
            return ManualInputExistDeviceIdFragment()
        }
    }
}
