/*
 * Lets the user edit an input's name and reports the result through DISetupEvents on the default
 * EventBus. The current name comes from the file-level diName, which setDiName sets before the
 * view is created. Save posts the typed text, and when a DI_NAME_EDIT_SET_DI_NAME_RESP event comes
 * back the fragment posts DI_NAME_EDIT_SAVE. Back presses, whether from the title bar or a
 * BACK_PRESS event, become DI_NAME_EDIT_BACK.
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

/**
 * Declared at file level, so one value is shared by every instance and is read only when a view is
 * built in initFunctionsSet.
 */
var diName: String? = null

class DINameEditFragment: Fragment() {
    companion object{
        fun newInstance(): DINameEditFragment{
            return DINameEditFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_di_setup_edit_di_name, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(parentView: View){
        initTitleBar(parentView)
        initFunctionsSet(parentView)
    }

    private fun initTitleBar(parentView: View){
        parentView.findViewById<ImageButton>(R.id.imgBtnLeft)!!.let {
            it.setImageResource(R.drawable.btn_select_back)
            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    postEventBus(DISetupEvent.DI_NAME_EDIT_BACK, null)
                }
            })
        }
        parentView.findViewById<TextView>(R.id.textViewHeaderTitle).setText(R.string.di_name_edit)
    }

    private fun initFunctionsSet(parentView: View){
        val editDIName = parentView.findViewById<EditText>(R.id.editDIName)
        editDIName.setText(diName, TextView.BufferType.EDITABLE)
        parentView.findViewById<Button>(R.id.btnSave)!!.let {
            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    // Empty text is not sent, so a cleared field posts nothing, while typing
                    // "Door" posts DI_NAME_EDIT_SET_DI_NAME with that string.
                    if(editDIName != null && editDIName!!.getText().length > 0){
                        postEventBus(DISetupEvent.DI_NAME_EDIT_SET_DI_NAME, editDIName!!.getText().toString())
                    }
                }
            })
        }
    }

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
     * Events arrive only between onResume and onPause, so a response that comes while the fragment
     * is paused does not trigger the save event.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(e: DISetupEvent){
        when(e.event){
            DISetupEvent.BACK_PRESS -> {
                postEventBus(DISetupEvent.DI_NAME_EDIT_BACK, null)
            }
            DISetupEvent.DI_NAME_EDIT_SET_DI_NAME_RESP -> {
                postEventBus(DISetupEvent.DI_NAME_EDIT_SAVE, null)
            }
        }
    }

    /**
     * Stores the name in the shared diName and returns a new instance whose view will show it.
     */
    fun setDiName(deviceName: String): Fragment {
        diName = deviceName
        return DINameEditFragment()
    }
}
