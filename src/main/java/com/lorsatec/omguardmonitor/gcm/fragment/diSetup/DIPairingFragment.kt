/*
 * Shows an animated waiting screen while a DI is paired, and asks for pairing as soon as its view
 * is built. All traffic goes over the default EventBus as DISetupEvent objects, each carrying an
 * int code and an optional payload. The fragment's subscriber turns BACK_PRESS into
 * DI_PAIRING_BACK. It reads the payload of DI_PAIRING_START_PAIRING_RESP as an OptexRfPairing and
 * posts either a success or a failure event. Events reach the fragment only between onResume and
 * onPause, because it registers and unregisters there.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

import android.app.Fragment
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent
import com.lorsatec.sdk.p2p.device.io.OptexRfPairing

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DIPairingFragment : Fragment() {

    /**
     * Inflates the layout, wires the views, then posts the start request at once, so pairing is
     * requested each time the view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_di_setup_di_pairing, container, false)
        setupViewComponents(view)
        startDIPairing()
        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initanimation(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        val buttonBack: ImageButton = view.findViewById(R.id.imgBtnLeft)
        buttonBack.setImageResource(R.drawable.btn_select_back)
        buttonBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The button does not pop the fragment itself; it posts DI_PAIRING_BACK with no
                // payload for a bus subscriber to act on.
                postEventBus(DISetupEvent.DI_PAIRING_BACK, null)
            }
        })

        val tvTItleName = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        tvTItleName.setText(R.string.add_di)
    }

    private fun initanimation(view: View) {
        val animation : ImageView = view.findViewById(R.id.imageViewAnimation) as ImageView
        // The cast needs the layout's image drawable to be an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        val aniDrawable = animation.drawable as AnimationDrawable
        aniDrawable.start()
    }

    private fun initFunctionsSet(view: View) {

    }

    companion object {
        fun newInstance(): DIPairingFragment {
            return DIPairingFragment()
        }

    }

    private fun startDIPairing() {
        postEventBus(DISetupEvent.DI_PAIRING_START_PAIRING, null)
    }

    /**
     * Builds a new DISetupEvent for each post; while registered, this fragment also receives its
     * own posts in onDISetupEvent.
     */
    private fun postEventBus(event: Int, obj: Any?) {
        val diSetupEvent = DISetupEvent()
        diSetupEvent.setEvent(event)
        diSetupEvent.setObject(obj)
        EventBus.getDefault().post(diSetupEvent)
    }

    override fun onResume() {
        super.onResume()
        // The registration lasts only while the fragment is resumed.
        EventBus.getDefault().register(this);
    }


    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this);
    }

    /**
     * In BACKGROUND mode, an event posted from the main thread is delivered on an EventBus worker
     * thread, so this handler must not touch views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDISetupEvent(diSetupEvent: DISetupEvent) {
    val eventId= diSetupEvent.getEvent()
        when (eventId) {
            DISetupEvent.BACK_PRESS -> {
                 postEventBus(DISetupEvent.DI_PAIRING_BACK, null)
            }

            DISetupEvent.DI_PAIRING_START_PAIRING_RESP -> {
               // A result of 0 means success and posts DI_PAIRING_SUCCESSFUL with the pairing
               // index. Any other result posts DI_PAIRING_FAIL carrying the result code itself, so
               // a result of 3 is sent on as 3. The payload must be an OptexRfPairing, or the cast
               // throws.
               if((diSetupEvent.getObject() as OptexRfPairing).result==0){
                 Log.v("hsc","SUCCESSFUL")
                 postEventBus(DISetupEvent.DI_PAIRING_SUCCESSFUL,(diSetupEvent.getObject() as OptexRfPairing).index)
               }else{
                   Log.v("hsc","FAIL")
                   postEventBus(DISetupEvent.DI_PAIRING_FAIL,(diSetupEvent.getObject() as OptexRfPairing).result)
               }
            }
        }
    }
}
