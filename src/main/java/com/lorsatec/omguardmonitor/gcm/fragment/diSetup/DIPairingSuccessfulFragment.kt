/*
 * Confirms that a DI was paired and lets the user go on with a Next button, which posts
 * DI_PAIRING_SUCCESSFUL_NEXT on the default EventBus. The back button is hidden, so this screen
 * offers no way back. The fragment registers on the bus between onResume and onPause, but its
 * subscriber acts on no event codes.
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

class DIPairingSuccessfulFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_di_setup_di_pairing_successful, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        val buttonBack: ImageButton = view.findViewById(R.id.imgBtnLeft)
        buttonBack.setImageResource(R.drawable.btn_select_back)
        // INVISIBLE rather than GONE keeps the button's space, so the header title stays where it
        // is.
        buttonBack.setVisibility(View.INVISIBLE);

        val tvTItleName = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        tvTItleName.setText(R.string.add_di)
    }

    private fun initFunctionsSet(view: View) {
        val btnNext: Button = view.findViewById<Button>(R.id.btnNext)

        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The event carries no payload; moving on through the setup flow is left to
                // whichever bus subscriber handles this code.
                postEventBus(DISetupEvent.DI_PAIRING_SUCCESSFUL_NEXT, null)
            }
        })
    }

    companion object {
        fun newInstance(): DIPairingSuccessfulFragment {
            return DIPairingSuccessfulFragment()
        }

    }

    /**
     * Wraps the code and payload in a new DISetupEvent and posts it to every registered
     * subscriber.
     */
    private fun postEventBus(event: Int, obj: Any?) {
        val diSetupEvent = DISetupEvent()
        diSetupEvent.setEvent(event)
        diSetupEvent.setObject(obj)
        EventBus.getDefault().post(diSetupEvent)
    }

    override fun onResume() {
        super.onResume()
        // EventBus refuses to register a class that has no @Subscribe method, so
        // onAddDeviceFlowEvent must stay for this call to succeed.
        EventBus.getDefault().register(this);
    }


    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(diSetupEvent: DISetupEvent) {
        val eventId= diSetupEvent.getEvent()
        when (eventId) {

        }
    }

}
