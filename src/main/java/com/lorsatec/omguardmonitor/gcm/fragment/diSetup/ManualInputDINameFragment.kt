/*
 * Collects a DI name typed by the user and passes it on through DISetupEvent posts on the default
 * EventBus. Next posts MANUAL_INPUT_DI_NAME_SET_DI_NAME with the text. When
 * MANUAL_INPUT_DI_NAME_SET_DI_NAME_RESP comes back, the fragment posts MANUAL_INPUT_DI_NAME_NEXT.
 * The title bar back button and BACK_PRESS both post MANUAL_INPUT_DI_NAME_BACK. Events are
 * received only between onResume and onPause.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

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
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ManualInputDINameFragment : Fragment() {

    companion object {
        fun newInstance() = ManualInputDINameFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_di_setup_manual_input_di_name, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(view:View)
    {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View)
    {
        val imageButton = view.findViewById<ImageButton>(R.id.imgBtnLeft)!!
        imageButton.setImageResource(R.drawable.btn_select_back)
        imageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The back arrow only posts a code; leaving the screen is up to the subscriber of
                // MANUAL_INPUT_DI_NAME_BACK.
                postEventBus(DISetupEvent.MANUAL_INPUT_DI_NAME_BACK, null)
            }
        })

        val textView = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        textView.setText(R.string.di_name_input)
    }

    private fun initFunctionsSet(view:View)
    {
        val editDIName = view.findViewById<EditText>(R.id.editDIName)
        val btnNext = view.findViewById<Button>(R.id.btnNext)!!
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Empty input posts nothing, so Next does nothing until text is entered. The check
                // is on raw length, so "  " (length 2) is sent as is.
                if(null != editDIName && editDIName.text.length > 0){
                    postEventBus(DISetupEvent.MANUAL_INPUT_DI_NAME_SET_DI_NAME, editDIName.text.toString())
                }
            }
        })
    }

    /**
     * Builds a fresh DISetupEvent for each post. While registered, the fragment's own posts also
     * reach its subscriber.
     */
    private fun postEventBus(posterEventCode:Int, obj:Any?)
    {
        var event = DISetupEvent()
        event.event = posterEventCode
        event.`object` = obj
        EventBus.getDefault().post(event)
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so the name reply advances this step only when the
        // fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs off the main thread in BACKGROUND mode and only reposts events. The reply's object is
     * not read, so any reply advances to the next step.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(posterEvent: DISetupEvent)
    {
        when(posterEvent.event)
        {
            DISetupEvent.BACK_PRESS -> {
                postEventBus(DISetupEvent.MANUAL_INPUT_DI_NAME_BACK, null)
            }

            DISetupEvent.MANUAL_INPUT_DI_NAME_SET_DI_NAME_RESP -> {
                postEventBus(DISetupEvent.MANUAL_INPUT_DI_NAME_NEXT, null)
            }
        }
    }
}
