/*
 * Lets the user name a DI, either by picking one of three preset radio buttons or by switching to
 * manual entry, and reports the choice over the default EventBus. Next posts two events in a row
 * with the chosen button's text: first DI_SELECT_SET_DI_NAME, then DI_SELECT_NAME_NEXT. Manual
 * Input posts DI_SELECT_NAME_CUSTOM. While resumed, the fragment also turns BACK_PRESS into
 * DI_SELECT_NAME_BACK, and MANUAL_INPUT_DI_NAME_SET_DI_NAME_RESP into DI_SELECT_NAME_NEXT.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DISelectDeviceNameFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_wizard_select_device_name, container,false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        val buttonBack: ImageButton = view.findViewById(R.id.imgBtnLeft)
        // With the button hidden, the only way back is a BACK_PRESS event, which the subscriber
        // below forwards.
        buttonBack.setVisibility(View.INVISIBLE)

        val tvTItleName = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        tvTItleName.setText(R.string.di_name)
    }

    private fun initFunctionsSet(view: View) {
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroup1)
        val btnManualInput: Button = view.findViewById(R.id.btnManualInput)
        btnManualInput.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                postEventBus(DISetupEvent.DI_SELECT_NAME_CUSTOM,null)
            }
        })

        val btnNext: Button = view.findViewById(R.id.btnNext)
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // getCheckedRadioButtonId returns -1 when nothing is checked. That value, or any
                // ID other than the three presets, matches no branch, so Next then does nothing.
                val checkedId: Int = radioGroup.getCheckedRadioButtonId()
                // 根据ID获取RadioButton的实例
                when (checkedId) {
                    R.id.radioButtonFrontDoor, R.id.radioButtonBackDoor, R.id.radioButtonOffice -> {
                        // Here view is the root captured from initFunctionsSet, so the lookup can
                        // find the checked button anywhere in the layout.
                        val checkRB: RadioButton = view.findViewById(checkedId) as RadioButton
                        // The name event is posted before the advance event. Choosing Office, for
                        // example, posts that button's text with DI_SELECT_SET_DI_NAME and then
                        // again with DI_SELECT_NAME_NEXT.
                        postEventBus(DISetupEvent.DI_SELECT_SET_DI_NAME, checkRB.getText().toString())
                        postEventBus(DISetupEvent.DI_SELECT_NAME_NEXT, checkRB.getText().toString())
                    }
                }

            }
        })
    }

    companion object {
        fun newInstance(): DISelectDeviceNameFragment {
            return DISelectDeviceNameFragment()
        }

    }

    private fun postEventBus(event: Int, obj: Any?) {
        val diSetupEvent = DISetupEvent()
        diSetupEvent.setEvent(event)
        diSetupEvent.setObject(obj)
        EventBus.getDefault().post(diSetupEvent)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this);
    }


    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(diSetupEvent: DISetupEvent) {
        val eventId= diSetupEvent.getEvent()
        // Logs every code received, including those this fragment posts itself, since it is also a
        // subscriber.
        Log.i("onAddDeviceFlowEvent", "event id=" + eventId)
        when (eventId) {
            DISetupEvent.BACK_PRESS -> {
                 postEventBus(DISetupEvent.DI_SELECT_NAME_BACK,null)
            }

            DISetupEvent.MANUAL_INPUT_DI_NAME_SET_DI_NAME_RESP->{
                  // After a manual name is confirmed, the flow advances with a null payload,
                  // unlike the preset path, which carries the name text.
                  postEventBus(DISetupEvent.DI_SELECT_NAME_NEXT,null)
            }
        }
    }
}
