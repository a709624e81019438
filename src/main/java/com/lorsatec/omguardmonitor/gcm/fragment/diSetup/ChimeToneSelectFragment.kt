/*
 * Presents a chime tone list in a CustomDialog over a title-bar-only screen and reports the user's
 * choice as DISetupEvent posts. newInstance stores the preselected index in the companion.
 * onCreateView builds the title bar and then the dialog. initListViewContent creates the
 * SingleChoiceArrayAdapter, whose selectedPosition is both the highlighted row and the value that
 * the Test and OK buttons send, while Cancel posts without a payload. The dialog is dismissed in
 * onDestroyView, and the bus registration is held only while the fragment is resumed.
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

class ChimeToneSelectFragment : Fragment() {

    // Widget
    internal var adapter: SingleChoiceArrayAdapter? = null
    /**
     * Kept as a field so that dismissSelectDialog can close it when the view is destroyed; it
     * stays null until setupAndShowSelectDialog runs.
     */
    internal var selectDialog: CustomDialog? = null

    // Overriding Methods
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_title_bar_only, container, false)
        setupViewComponents(rootView)
        // Runs after the title bar is built, so the dialog opens as soon as the view is created.
        // It relies on activity being attached, which holds during onCreateView.
        setupAndShowSelectDialog()
        return rootView
    }

    // Private Methods - View Initialization
    private fun setupViewComponents(rootView: View) {
        initTitleBar(rootView)
    }

    private fun initTitleBar(rootView: View) {
        val leftButton = rootView.findViewById(R.id.imgBtnLeft) as ImageButton
        leftButton.setImageResource(R.drawable.btn_select_back)
        leftButton.setOnClickListener {  }
        (rootView.findViewById(R.id.textViewHeaderTitle) as TextView).setText(R.string.chime_tone)
    }

    // Private Dialog Initialization Methods
    private fun setupAndShowSelectDialog() {
        // onCreateView runs on the main thread, where runOnUiThread executes the block at once, so
        // adapter and selectDialog are set before onCreateView returns.
        activity.runOnUiThread {
            selectDialog = CustomDialog(activity)
            val contentView = activity.layoutInflater.inflate(R.layout.dialog_chime_tone_select, null)
            initListViewContent(contentView)
            val testButton = contentView.findViewById(R.id.btnTest) as LinearLayout
            testButton.setOnClickListener {
                // Sends the currently highlighted index, which follows the latest row tap rather
                // than only the value passed to newInstance.
                postEventBus(DISetupEvent.CHIME_TONE_TEST, adapter!!.selectedPosition)
            }
            // Each setter returns the dialog, so the content, both buttons and the cancelable flag
            // are set in one chain before show.
            selectDialog!!.setContentView(contentView)
                    .setLeftButton(resources.getString(R.string.btn_cancel)) { postEventBus(DISetupEvent.CHIME_TONE_CANCEL, null) }
                    .setRightButton(resources.getString(R.string.btn_ok)) { postEventBus(DISetupEvent.CHIME_TONE_OK, adapter!!.selectedPosition) }
                    .setCancelable(false)
                    .show()
        }
    }

    internal fun initListViewContent(rootView: View) {
        // Rows follow the order of this string array, so the indices posted with CHIME_TONE_TEST
        // and CHIME_TONE_OK are positions in it.
        val items = activity.resources.getStringArray(R.array.optex_door_chime_ringtone)
        adapter = SingleChoiceArrayAdapter(activity, R.layout.single_choice_item, R.id.textViewInfo, items)

        // Preselects the row passed to newInstance; for example, newInstance(2) marks the third
        // string in the array.
        adapter!!.selectedPosition = tracks

        val listView = rootView.findViewById(R.id.listViewContent) as ListView
        // A null divider with zero height removes the lines between rows.
        listView.divider = null
        listView.dividerHeight = 0
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            adapter!!.selectedPosition = position
            // Makes the list rebind its rows with the new selectedPosition, so the highlight moves
            // to the tapped row straight away.
            adapter!!.notifyDataSetChanged()
        }
    }

    // Private Methods
    internal fun postEventBus(event: Int, `object`: Any?) {
        // Each call builds a fresh DISetupEvent, so a later post never changes an event that was
        // already sent.
        val addDeviceEvent = DISetupEvent()
        addDeviceEvent.event = event
        addDeviceEvent.`object` = `object`
        EventBus.getDefault().post(addDeviceEvent)
    }

    private fun dismissSelectDialog() {
        // Both checks are needed: the dialog is null if it was never built, and dismiss is skipped
        // when it is already closed.
        if (selectDialog != null) {
            if (selectDialog!!.isShowing) {
                selectDialog!!.dismiss()
            }
        }
    }

    // EventBus
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        // Dismissed before super.onDestroyView so the dialog does not stay on screen after the
        // fragment's view is gone.
        dismissSelectDialog()
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: DISetupEvent) {
        when (event.event) {
        }
    }

    // Handler UI Process
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
        }
    }

    // Static
    companion object {
        /**
         * This value is shared by every instance and holds the index from the latest newInstance
         * call. It is read when the list is built and defaults to 0, the first row.
         */
        private var tracks = 0;
        fun newInstance(tracks: Int): ChimeToneSelectFragment {
            Companion.tracks = tracks
            return ChimeToneSelectFragment()
        }
    }
}
