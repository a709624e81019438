/*
 * Shows a screen titled with the add_di string that has a single DI list button, and turns a tap
 * on it into a DISetupEvent posted on the default EventBus. onCreateView inflates the layout, and
 * setupViewComponents then fills the title bar and wires the button, in that order. The fragment
 * is registered on the bus only between onResume and onPause, and its background subscriber
 * handles no event codes.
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

class AddDISuccessfulFragment : Fragment() {

    // Overriding Methods
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflater is non-null-asserted, so a null one throws here; attachToRoot is false
        // because the framework adds the returned view to container itself.
        val rootView = inflater!!.inflate(R.layout.fragment_di_setup_add_di_successful, container, false)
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
        (rootView.findViewById(R.id.textViewHeaderTitle) as TextView).setText(R.string.add_di)
    }

    private fun initFunctionsSet(rootView: View) {
        val btnDIList = rootView .findViewById(R.id.btnDIList) as Button
        btnDIList.setOnClickListener {
            // No payload is sent; the event code alone tells subscribers that the DI list button
            // was tapped.
            postEventBus(DISetupEvent.ADD_DI_SUCCESSFUL_DI_LIST, null)
        }
    }

    // Private Methods
    private fun postEventBus(event: Int, `object`: Any?) {
        // Each call wraps the code and optional payload in a fresh DISetupEvent. Every registered
        // DISetupEvent subscriber receives it, including this fragment while it is resumed.
        val addDeviceEvent = DISetupEvent()
        addDeviceEvent.event = event
        addDeviceEvent.`object` = `object`
        EventBus.getDefault().post(addDeviceEvent)
    }

    // EventBus
    override fun onResume() {
        super.onResume()
        // Paired with unregister in onPause so the bus holds this fragment only while it is
        // resumed; EventBus throws if the same object is registered twice, so the two calls must
        // stay balanced.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * BACKGROUND mode runs this off the main thread when the post comes from the main thread, so
     * code added here must not touch views directly.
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
        fun newInstance(): AddDISuccessfulFragment {
            return AddDISuccessfulFragment()
        }
    }
}
