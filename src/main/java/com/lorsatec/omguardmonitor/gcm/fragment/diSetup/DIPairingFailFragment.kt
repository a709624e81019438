/*
 * Shows a pairing failure screen whose only actions are posted as DISetupEvents on the default
 * EventBus. The DI list button posts DI_PAIRING_FAIL_DI_LIST, and a BACK_PRESS event received
 * while resumed is turned into DI_PAIRING_FAIL_BACK. The fragment registers with the bus in
 * onResume and unregisters in onPause, so back presses are translated only while it is in the
 * foreground.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DIPairingFailFragment: Fragment() {
    companion object{
        /**
         * Kept in the companion, so it is shared by all instances and the value from the latest
         * newInstance call wins.
         */
        var errorMessageId: Int = 0

        fun newInstance(errorMessageId: Int): DIPairingFailFragment{
            DIPairingFailFragment.errorMessageId = errorMessageId
            return DIPairingFailFragment()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_di_setup_di_pairing_fail, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(parentView: View){
        initTitleBar(parentView)
        initMessagePart(parentView)
        initFunctionsSet(parentView)
    }

    private fun initTitleBar(parentView: View){
        parentView.findViewById<ImageButton>(R.id.imgBtnLeft).let{
            // The title bar back button is hidden but still wired to DI_PAIRING_FAIL_BACK, so
            // leaving by back press relies on the BACK_PRESS event instead.
            it.visibility = ImageButton.INVISIBLE
            it.setImageResource(R.drawable.btn_select_back)
            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    postEventBus(DISetupEvent.DI_PAIRING_FAIL_BACK, null)
                }
            })
        }
        parentView.findViewById<TextView>(R.id.textViewHeaderTitle).setText(R.string.di_pairing_fail)
    }

    private fun initMessagePart(parentView: View){

    }

    private fun initFunctionsSet(parentView: View){
        parentView.findViewById<Button>(R.id.btnDIList)!!.let{
            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    postEventBus(DISetupEvent.DI_PAIRING_FAIL_DI_LIST, null)
                }
            })
        }
    }

    /**
     * Builds the event with an optional payload, and every use in this fragment passes null.
     */
    private fun postEventBus(event: Int, obj: Any?){
        val e: DISetupEvent = DISetupEvent()
        e.event = event
        e.`object` = obj
        EventBus.getDefault().post(e)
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
     * Runs off the main thread, and the reposted event is not handled again because only
     * BACK_PRESS is matched.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(e: DISetupEvent){
        when(e.event){
            DISetupEvent.BACK_PRESS -> {
                postEventBus(DISetupEvent.DI_PAIRING_FAIL_BACK, null)
            }
        }
    }
}
