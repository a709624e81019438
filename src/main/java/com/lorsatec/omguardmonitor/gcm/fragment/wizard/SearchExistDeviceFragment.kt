/*
 * Searches the local network for devices when the view is created, then lets the user pick one
 * from a dialog and reports every outcome by posting WizardFlowEvent objects on the default
 * EventBus. onCreateView shows a non-cancelable loading dialog and starts a LanSearchManager. The
 * search callback closes that dialog and builds a list dialog from the results after passing them
 * through P2PDevManager.filterExistDid. Each button and list item only posts an event code (back,
 * cancel, again, manual input, or next with the chosen devId), so navigation is left to whoever
 * subscribes. The loadingDialog field is the state shared by the dialog setup, the Cancel button
 * and the search callback.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.adapter.LanSearchResultListAdapter
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.p2p.device.LanSearchManager
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result
import com.victor.loading.rotate.RotateLoading

import java.util.LinkedList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchExistDeviceFragment : Fragment() {

    /**
     * Assigned on the UI thread by setupAndShowSearchingDialog and read by dismissLoadingDialog;
     * it stays null until that runnable has run.
     */
    var loadingDialog: CustomDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_wizard_search_exist_device, container, false)
        setupViewComponents(view)
        searchDevice()
        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
    }

    private fun initTitleBar(view: View) {
        val imageBack: ImageButton = view.findViewById(R.id.imgBtnLeft) as ImageButton
        imageBack.setImageResource(R.drawable.btn_select_back)
        // Only posts an event; leaving this screen is up to the event's subscriber.
        imageBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                postEventBus(WizardFlowEvent.SEARCH_EXIST_DEVICE_BACK, null)
            }
        })

        val textTitle: TextView = view.findViewById(R.id.textViewHeaderTitle) as TextView
        textTitle.setText(R.string.input_device_id)
    }

    /**
     * onCreateView runs on the main thread, so runOnUiThread executes the dialog setup at once and
     * loadingDialog is assigned before the LAN search starts and can call back.
     */
    private fun searchDevice() {
        // Step.1 : Setup and show searching dialog
        setupAndShowSearchingDialog()
        // Step.2 : Search
        searchLanDevices()
    }

    private fun setupAndShowSearchingDialog() {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                loadingDialog = CustomDialog(activity)

                val contentView: View = activity.layoutInflater.inflate(R.layout.dialog_loading, null)
                val textView: TextView = contentView.findViewById(R.id.textViewMessage) as TextView
                textView.setText(R.string.connecting)
                val customLoadingView: RotateLoading = contentView.findViewById(R.id.rotateLoading) as RotateLoading
                customLoadingView.start()

                // Not cancelable, so the back key and outside touches cannot close it; only the
                // Cancel button or the search callback dismisses it.
                loadingDialog!!.setContentView(contentView)
                        .setLeftButton(resources.getString(R.string.btn_cancel), object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dismissLoadingDialog()
                                postEventBus(WizardFlowEvent.SEARCH_EXIST_DEVICE_CANCEL, null)
                            }
                        })
                        .setCancelable(false)
                        .show()
            }
        })
    }

    private fun searchLanDevices() {
        val lanSearchManager: LanSearchManager = LanSearchManager()
        lanSearchManager.setOnSearchListener(object : LanSearchManager.OnSearchListener {
            override fun onSearch(result: LinkedList<SearchLAN_Result>) {
                lanSearchCallback(result)
            }

        })
        // The listener is set first so it is in place when the search starts reporting; results
        // reach this fragment only through onSearch.
        lanSearchManager.startSearch(350, 3)
    }

    /**
     * The loading dialog is closed before the result dialog is built, so the two are never shown
     * together from this path.
     */
    private fun lanSearchCallback(result: LinkedList<SearchLAN_Result>) {
        dismissLoadingDialog()
        showSelectCamera(result)
    }

    private fun showSelectCamera(result: LinkedList<SearchLAN_Result>) {
        Log.v("hsc", "result.size = " + result.size)
        // Returns when the fragment is detached, because both the device filter and the dialog
        // need the activity; the loading dialog has already been dismissed by lanSearchCallback.
        if (activity == null) {
            return
        }

        // The dialog shows and indexes this filtered list, not the raw search result, so item
        // positions refer to entries of list.
        val list = P2PDevManager.getInstance(activity).filterExistDid(result)

        activity.runOnUiThread(object : Runnable {
            override fun run() {
                val dialog: CustomDialog = CustomDialog(activity)
                val inflater: LayoutInflater = dialog.layoutInflater
                val adapter: LanSearchResultListAdapter = LanSearchResultListAdapter(activity, inflater, list)

                // The wrapper applies the CustomListView style only to the container LinearLayout;
                // the ListView below is built with the plain activity context.
                val mContextThemeWrapper: ContextThemeWrapper = ContextThemeWrapper(activity, R.style.CustomListView)
                val llContentView: LinearLayout = LinearLayout(mContextThemeWrapper)
                llContentView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                val listView: ListView = ListView(activity)
                listView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                listView.setBackgroundColor(Color.WHITE)
                // A null divider together with zero height removes the separators between rows.
                listView.setDivider(null)
                listView.setDividerHeight(0)
                listView.setFadingEdgeLength(1)
                listView.setAdapter(adapter);
                llContentView.addView(listView)
                dialog.setContentView(llContentView)
                        .setLeftButton(R.mipmap.img_search_did_03, activity.getText(R.string.btn_again).toString(), object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                postEventBus(WizardFlowEvent.SEARCH_EXIST_DEVICE_AGAIN, null)
                            }
                        })
                        .setRightButton(R.mipmap.img_manual_did_02, activity.getText(R.string.manual_input).toString(), R.drawable.btn_select_negative, R.color.dialog_cancel_text_selector, object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                postEventBus(WizardFlowEvent.SEARCH_EXIST_DEVICE_MANUAL_INPUT, null)
                            }
                        })
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .show()
                // Attached after show(); position indexes straight into list, e.g. tapping the
                // third row posts list[2].devId with SEARCH_EXIST_DEVICE_NEXT and then closes the
                // dialog.
                listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        postEventBus(WizardFlowEvent.SEARCH_EXIST_DEVICE_NEXT, list.get(position).devId)
                        dialog.dismiss()
                    }
                })
            }
        })
    }

    /**
     * This fragment is itself a subscriber while resumed, but its handler acts only on BACK_PRESS,
     * so the codes it posts pass through it untouched.
     */
    fun postEventBus(event: Int, obj: Any?) {
        val addDeviceFlowEvent: WizardFlowEvent = WizardFlowEvent()
        addDeviceFlowEvent.setEvent(event)
        addDeviceFlowEvent.setObject(obj)
        EventBus.getDefault().post(addDeviceFlowEvent)
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so the Cancel button
     * and the search callback can both call it.
     */
    fun dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing()) {
                loadingDialog!!.dismiss();
            }
        }
    }

    override fun onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so BACK_PRESS events posted while the
        // fragment is paused are not handled here.
        EventBus.getDefault().register(this);
    }

    override fun onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * BACKGROUND mode never delivers on the main thread; the handler only posts another event and
     * touches no views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(addDeviceFlowEvent: WizardFlowEvent) {
        val event: Int = addDeviceFlowEvent.getEvent();
        when (event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.SEARCH_EXIST_DEVICE_BACK, null)
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; everything the screen shows comes from the search started in
         * onCreateView.
         */
        fun newInstance(): SearchExistDeviceFragment {
            return SearchExistDeviceFragment()
        }
    }

}
