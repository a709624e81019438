/*
 * Opens a modal dialog over a bare title bar so the user can turn a DI unlock on or off and pick
 * one entry from a single-choice list. It reports the choice by posting a DISetupEvent on the
 * default EventBus. newInstance stores its arguments in companion fields, which must be set before
 * the view is created. The view setup seeds the checkbox and the list from that stored index, and
 * the checkbox then keeps the list's clickability and selection in step.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SelectUnlockDIFragment : Fragment() {

    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
        }
    }

    internal var selectDialog: CustomDialog? = null
    internal var adapter: com.lorsatec.omguardmonitor.gcm.adapter.DIUnlockSingleChoiceArrayAdapter? = null
    internal var checkBoxUnlock: CheckBox? = null
    private var textViewUnlockStatus: TextView? = null

    /**
     * These fields are shared by every instance, so a later newInstance call overwrites the values
     * any existing instance reads.
     */
    companion object {
        private var unlockIndex: Int = -1
        private var optexDoorChimeInfo: OptexDoorChimeInfo? = null

        fun newInstance(unlockIndex: Int, optexDoorChimeInfo: OptexDoorChimeInfo): SelectUnlockDIFragment {
            Log.v("hsc", "unlockIndex = $unlockIndex")
            this.unlockIndex = unlockIndex
            this.optexDoorChimeInfo = optexDoorChimeInfo

            return SelectUnlockDIFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_title_bar_only, container, false)

        setupViewComponents(view)

        // The dialog is rebuilt and shown each time the view is created.
        setupAndShowSelectDialog()

        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
    }

    private fun initTitleBar(view: View) {
        val imgBtnLeft = view.findViewById<ImageButton>(R.id.imgBtnLeft)
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener { }

        view.findViewById<TextView>(R.id.textViewHeaderTitle).setText(R.string.select_unlock_di)
    }

    private fun setupAndShowSelectDialog() {
        // runOnUiThread runs the block immediately when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread {
            //Setup custom dialog and show.
            selectDialog = CustomDialog(activity)

            val selectRootView = activity.layoutInflater.inflate(R.layout.dialog_select_unlock_di, null)

            // This must run before initListViewContent. While the checkbox is being initialised
            // the adapter is still null, so its listener's setListViewClickable call does nothing.
            // initListViewContent then applies clickability from unlockIndex.
            initUnlockStatus(selectRootView)

            initListViewContent(selectRootView)

            selectDialog!!.setContentView(selectRootView)
                    .setLeftButton(resources.getString(R.string.btn_cancel), View.OnClickListener {
                        postEventBus(DISetupEvent.SELECT_UNLOCK_DI_CANCEL, null)
                    })
                    .setRightButton(resources.getString(R.string.btn_ok), View.OnClickListener {

                        // With the box checked, OK posts the adapter's unlockIndex only when a row
                        // is selected. With it unchecked, OK posts -1.
                        if (checkBoxUnlock!!.isChecked) {
                            val selectedPosition = adapter!!.selectedPosition
                            // Checked with no selection posts nothing and leaves the dialog open,
                            // so the user must pick a row first.
                            if (selectedPosition != -1) {
                                val unlockIndex = adapter!!.unlockIndex
                                postEventBus(DISetupEvent.SELECT_UNLOCK_DI_OK, unlockIndex)
                                dismissSelectDialog()
                            }
                        } else {
                            // -1 is the same sentinel unlockIndex uses for no unlock DI.
                            postEventBus(DISetupEvent.SELECT_UNLOCK_DI_OK, -1)
                            dismissSelectDialog()
                        }

                    }, false)
                    .setCancelable(false)
                    .show()
        }
    }

    internal fun initUnlockStatus(rootView: View) {
        textViewUnlockStatus = rootView.findViewById(R.id.textViewUnlockStatus)
        // The label is set directly because assigning isChecked later fires the listener only on a
        // change. With unlockIndex -1 the box stays unchecked, so the listener would never set the
        // label.
        setUnlockStatus(if (unlockIndex >= 0) true else false)

        checkBoxUnlock = rootView.findViewById(R.id.checkBoxUnlock)
        checkBoxUnlock!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                setUnlockStatus(isChecked)
                setListViewClickable(isChecked)
            }
        })

        // For example, unlockIndex 2 checks the box, and the listener shows the on status.
        checkBoxUnlock!!.isChecked = if (unlockIndex >= 0) true else false
    }

    private fun setUnlockStatus(status: Boolean) {
        if (status) {
            textViewUnlockStatus!!.setText(R.string.on)
            textViewUnlockStatus!!.setTextColor(ContextCompat.getColor(context, R.color.subText))
        } else {
            textViewUnlockStatus!!.setText(R.string.off)
            textViewUnlockStatus!!.setTextColor(0xFF8A8A8A.toInt())
        }
    }

    internal fun initListViewContent(rootView: View) {
        adapter = com.lorsatec.omguardmonitor.gcm.adapter.DIUnlockSingleChoiceArrayAdapter(this.activity, optexDoorChimeInfo!!)
        // A stored index of -1 starts the list with no selection.
        adapter!!.setUSelectedPosition(unlockIndex)
        setListViewClickable(unlockIndex != -1)

        val listViewContent = rootView.findViewById<ListView>(R.id.listViewContent)
        listViewContent.choiceMode = ListView.CHOICE_MODE_SINGLE
        listViewContent.adapter = adapter
        // The row position is mapped through getDoorChimeIndex before it is stored, so the
        // adapter's selection holds a door chime index rather than a row number.
        listViewContent.setOnItemClickListener { parent, view, position, id ->
            adapter!!.setUSelectedPosition(optexDoorChimeInfo!!.getDoorChimeIndex(position))
        }
    }

    /**
     * Unchecking clears the selection to -1, so re-checking requires a fresh pick before OK posts
     * anything.
     */
    private fun setListViewClickable(clickable: Boolean) {
        adapter?.apply {
            setClickable(clickable)
            if (!clickable) {
                setUSelectedPosition(-1)
            }
        }
    }

    internal fun postEventBus(event: Int, obj: Any?) {
        val eventItem = DISetupEvent()
        eventItem.setEvent(event)
        eventItem.setObject(obj)
        EventBus.getDefault().post(eventItem)
    }

    internal fun dismissSelectDialog() {
        // Does nothing when the dialog was never built or is no longer showing.
        if (selectDialog != null) {
            if (selectDialog!!.isShowing) {
                selectDialog!!.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause, so events posted while paused do not reach
        // this fragment.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * BACKGROUND mode delivers off the main thread when posted from it, so any view work here
     * would need to be moved back to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: DISetupEvent) {
        when(event.getEvent()) {

        }
    }
}
