/*
 * Shows a screen titled with the di_deleting string that plays a frame animation and has an OK
 * button, which posts DI_DELETING_OK on the default EventBus when tapped. onCreateView inflates
 * the layout, and setupViewComponents then fills the title bar, starts the animation and wires the
 * button, in that order. The fragment is registered on the bus only while it is resumed, and its
 * background subscriber handles no event codes.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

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
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DIDeletingFragment : Fragment() {

    // Overriding Methods
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflater is non-null-asserted, and attachToRoot is false because the framework
        // attaches the returned view to container.
        val rootView = inflater!!.inflate(R.layout.fragment_di_setup_di_deleting, container, false)
        setupViewComponents(rootView)
        return rootView
    }

    // Private Methods - View Initialization
    private fun setupViewComponents(rootView: View) {
        initTitleBar(rootView)
        initanimation(rootView)
        initFunctionsSet(rootView)
    }

    private fun initTitleBar(rootView: View) {
        val leftButton = rootView.findViewById(R.id.imgBtnLeft) as ImageButton
        leftButton.setImageResource(R.drawable.btn_select_back)
        leftButton.setOnClickListener {  }
        (rootView.findViewById(R.id.textViewHeaderTitle) as TextView).setText(R.string.di_deleting)
    }

    private fun initanimation(rootView: View){
        // The layout must give imageViewAnimation an AnimationDrawable; any other drawable makes
        // this cast throw ClassCastException.
        val imageViewAnimation = (rootView.findViewById(R.id.imageViewAnimation) as ImageView).drawable as AnimationDrawable
        // Starts as soon as the view is built; no call in this fragment stops it.
        imageViewAnimation.start()
    }

    private fun initFunctionsSet(rootView: View) {
        val btnOK = rootView.findViewById(R.id.btnOK) as Button
        btnOK.setOnClickListener {
            // Carries no payload; the event code alone signals the tap.
            postEventBus(DISetupEvent.DI_DELETING_OK, null)
        }
    }

    // Private Methods
    private fun postEventBus(event: Int, `object`: Any?) {
        // A fresh event is built for each post and is handed to every registered DISetupEvent
        // subscriber according to that subscriber's thread mode.
        val DIEvent = DISetupEvent()
        DIEvent.event = event
        DIEvent.`object` = `object`
        EventBus.getDefault().post(DIEvent)
    }

    // EventBus
    override fun onResume() {
        super.onResume()
        // Registers only while resumed. The matching unregister in onPause keeps the calls
        // balanced, since EventBus throws when the same object is registered twice.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * BACKGROUND mode delivers off the main thread when the post comes from the main thread, so
     * any case added here must not touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDISetupEvent(event: DISetupEvent) {
        when (event.event) {
        }
    }

    // Static
    companion object {
        fun newInstance(): DIDeletingFragment {
            return DIDeletingFragment()
        }
    }
}
