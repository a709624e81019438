/*
 * Shows a title bar and, as soon as its view is created, a dialog listing duration strings from a
 * resource array with one row preselected. The preset index comes from newInstance, which stores
 * it in companion state that initListViewContent later copies into the adapter. Tapping a row only
 * moves the adapter's selection. The OK and test actions turn that position back into a one-based
 * value and post it as a DISetupEvent on the default EventBus, while Cancel posts its code with no
 * value. The fragment listens on the bus only between onResume and onPause.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.adapter.SingleChoiceArrayAdapter
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UnlockDurationTimeSelectFragment : Fragment() {
    var selectDialog: CustomDialog? = null
    var adapter: SingleChoiceArrayAdapter? = null

    companion object {

        /**
         * This is companion state shared by every instance, so the value from the latest
         * newInstance call is the one any fragment reads when it builds its list.
         */
        private var durationTime = 0

        // The list is zero-based while the duration value passed in is one-based
        fun newInstance(durationTime: Int): UnlockDurationTimeSelectFragment {
            // For example, newInstance(3) stores 2, so the third row starts selected.
            UnlockDurationTimeSelectFragment.durationTime = durationTime -1
            return UnlockDurationTimeSelectFragment()
        }
    }


    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_title_bar_only, container, false)
        setupViewComponents(rootView)
        // The dialog is built while the view is being created, so the fragment must already be
        // attached to its activity at this point.
        setupAndShowSelectDialog()
        return rootView
    }

    private fun setupViewComponents(rootView: View) {
        initTitleBar(rootView)
    }

    private fun initTitleBar(view: View) {
        val imgBtnLeft = view.findViewById<ImageButton>(R.id.imgBtnLeft)
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
            }
        })
        view.findViewById<TextView>(R.id.textViewHeaderTitle)!!.setText(R.string.duration_time)
    }

    private fun setupAndShowSelectDialog() {
        // Activity.runOnUiThread runs the block at once when called on the main thread and
        // otherwise posts it there, so the dialog is always created and shown on the UI thread.
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {

                selectDialog = CustomDialog(activity!!)

                val dialogView = activity!!.layoutInflater.inflate(R.layout.dialog_chime_tone_select, null)
                initListViewContent(dialogView)

                val btnTestLayout = dialogView.findViewById<LinearLayout>(R.id.btnTest)
                btnTestLayout!!.visibility = View.INVISIBLE
                btnTestLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Adding one turns the zero-based row back into the one-based duration, so
                        // row 2 is sent as 3.
                        postEventBus(DISetupEvent.UNLOCK_DURATION_TIME_TEST, adapter!!.selectedPosition + 1)
                    }
                })

                selectDialog!!.setContentView(dialogView)
                        .setLeftButton(resources.getString(R.string.btn_cancel), object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // Cancel carries null as its object, so subscribers cannot read a
                                // duration from this event.
                                postEventBus(DISetupEvent.UNLOCK_DURATION_TIME_CANCEL, null)
                            }
                        })
                        .setRightButton(resources.getString(R.string.btn_ok), object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // This uses the same conversion as the test action, so the value
                                // sent has the same one-based form that newInstance expects.
                                postEventBus(DISetupEvent.UNLOCK_DURATION_TIME_OK, adapter!!.selectedPosition + 1)
                            }
                        })
                        .setCancelable(false)
                        .show()
            }
        })
    }

    internal fun initListViewContent(rootView: View) {

        // The array's order defines the row positions, and both durationTime and selectedPosition
        // are indexes into it.
        val data = activity!!.resources.getStringArray(R.array.optex_door_chime_relay_time)

        adapter = SingleChoiceArrayAdapter(activity!!, R.layout.single_choice_item, R.id.textViewInfo, data)
        // This seeds the highlighted row from the companion value before the list is attached.
        adapter!!.selectedPosition = durationTime
        // Get Dialog Scrollable list view
        val listView = rootView.findViewById<ListView>(R.id.listViewContent)
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE)
        listView.setAdapter(adapter)

        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, l: Long) {
                adapter!!.selectedPosition = position
                // The list is redrawn so that the highlight moves to the tapped row.
                adapter!!.notifyDataSetChanged()
            }
        })
    }

    internal fun postEventBus(eventCode: Int, obj: Any?) {
        val event = DISetupEvent()
        event.event = eventCode
        event.`object` = obj
        // Every DISetupEvent subscriber on the default bus receives this event, including this
        // fragment's own handler while it is resumed.
        EventBus.getDefault().post(event)
    }

    private fun dismissSelectDialog() {
        // Checking for null and isShowing lets this be called before the dialog exists or after it
        // has closed.
        if (selectDialog != null && selectDialog!!.isShowing) {
            selectDialog!!.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // This is paired with the unregister in onPause. EventBus throws if the same subscriber is
        // registered twice without unregistering in between.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * BACKGROUND mode delivers events off the main thread, so any view work added here has to be
     * moved back to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: DISetupEvent) {
        when (event.event) {

        }
    }

}
