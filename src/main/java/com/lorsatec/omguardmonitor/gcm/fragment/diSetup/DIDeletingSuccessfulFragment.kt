/*
 * Shows a screen titled with the di_deleting_success string whose only action is an OK button that
 * posts DI_DELETING_SUCCESSFUL_OK on the default EventBus. The back image in the title bar is
 * hidden, so OK is the only control the screen itself offers. onCreateView inflates the layout,
 * and setupViewComponents then fills the title bar and wires the button. The fragment listens on
 * the bus only between onResume and onPause.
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

class DIDeletingSuccessfulFragment : Fragment() {

    // Overriding Methods
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_di_setup_di_deleting_successful, container, false)
        setupViewComponents(rootView)
        return rootView
    }

    // Private Methods - View Initialization
    private fun setupViewComponents(rootView: View) {
        initTitleBar(rootView)
        initFunctionsSet(rootView)
    }

    private fun initTitleBar(rootView: View) {
        val leftButton = rootView.findViewById(R.id.imgBtnLeft) as ImageButton
        leftButton.setImageResource(R.drawable.btn_select_back)
        // INVISIBLE rather than GONE hides the back image but keeps its space, so the title keeps
        // its position in the bar.
        leftButton.visibility = View.INVISIBLE
        leftButton.setOnClickListener {  }
        (rootView.findViewById(R.id.textViewHeaderTitle) as TextView).setText(R.string.di_deleting_success)
    }

    private fun initFunctionsSet(rootView: View) {
        val btnOK = rootView .findViewById(R.id.btnOK) as Button
        btnOK.setOnClickListener {
            // No payload is sent; the event code alone tells subscribers that OK was tapped.
            postEventBus(DISetupEvent.DI_DELETING_SUCCESSFUL_OK, null)
        }
    }

    // Private Methods
    private fun postEventBus(event: Int, `object`: Any?) {
        // Each call wraps the code and optional payload in a new DISetupEvent, so earlier posts
        // are never altered.
        val addDeviceEvent = DISetupEvent()
        addDeviceEvent.event = event
        addDeviceEvent.`object` = `object`
        EventBus.getDefault().post(addDeviceEvent)
    }

    // EventBus
    override fun onResume() {
        super.onResume()
        // Paired with unregister in onPause; EventBus throws if this object is registered twice,
        // so the two calls must stay balanced.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * BACKGROUND mode runs this off the main thread when the post comes from the main thread, so
     * view work added here would need to move back to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: DISetupEvent) {
        when (event.event) {
        }
    }

    // Static
    companion object {
        /**
         * Takes no arguments because the screen needs no state from its caller.
         */
        fun newInstance(): DIDeletingSuccessfulFragment {
            return DIDeletingSuccessfulFragment()
        }
    }
}
