/*
 * A step screen with only navigation. Next posts SELECT_DS_NEXT and the title bar back button
 * posts SELECT_DS_BACK, both as DISetupEvent posts with no payload on the default EventBus. While
 * resumed, it also subscribes to DISetupEvent and turns BACK_PRESS into SELECT_DS_BACK, so the
 * system back press and the on-screen arrow produce the same code. What each code leads to is
 * handled by other subscribers.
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

class SelectDSFragment : Fragment() {

    companion object {
        fun newInstance() = SelectDSFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_di_setup_select_ds, container, false)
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
                postEventBus(DISetupEvent.SELECT_DS_BACK, null)
            }
        })

        val textView = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        textView.setText(R.string.add_di)
    }

    private fun initFunctionsSet(view:View)
    {
        val btnNext = view.findViewById<Button>(R.id.btnNext)!!
        btnNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // No input is read or checked here; every tap posts SELECT_DS_NEXT.
                postEventBus(DISetupEvent.SELECT_DS_NEXT, null)
            }
        })
    }

    /**
     * A fresh DISetupEvent is built for each post, with the given payload or null.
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
        // Registered only while resumed, so BACK_PRESS reaches this screen only when this fragment
        // is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * BACKGROUND mode is enough, since the handler only reposts and touches no views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDISetupEvent(posterEvent: DISetupEvent)
    {
        when(posterEvent.event)
        {

            DISetupEvent.BACK_PRESS -> {
                postEventBus(DISetupEvent.SELECT_DS_BACK, null)
            }
        }
    }

}
