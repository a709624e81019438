/*
 * Finds nearby camera Wi-Fi access points and joins one as a step of the setup wizard, reporting
 * the outcome to the wizard as WizardFlowEvent posts on the default EventBus. Creating the view
 * starts a Wi-Fi scan and shows a searching dialog. The scan results are read once, either when
 * the scan broadcast arrives or after a 7 s timeout, and filtered by SSID prefix. No match posts a
 * failure event, one match connects directly, and several matches open a picker list. The
 * connection goes through WifiHelper with a fixed password, and on success the access point's
 * BSSID is posted as the event's object.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.format.Formatter
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.general.WifiHelper
import com.victor.loading.rotate.RotateLoading

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The loadingDialog field holds whichever dialog is current, first the searching one and then the
 * connecting one, so dismissLoadingDialog always closes the latest.
 */
class SearchAndConnectDeviceFragment : Fragment() {
    private var loadingDialog: CustomDialog? = null
    private var wifiManager: WifiManager? = null
    private var wifiHelper: WifiHelper? = null
    private var cameraApScanReceiver: CameraApScanReceiver? = null
    /**
     * Created when the fragment is constructed, so it binds to the main looper, and the scan
     * runnable and its timeout run on the UI thread.
     */
    private val handler = object : Handler() {
        // Shared by the timeout and the receiver, so the same instance can be removed before it is
        // re-posted and the results are read only once per scan.
        val runnableCameraApScanResult: Runnable =
            Runnable {
                // Stops further scan broadcasts so that a later scan cannot trigger this runnable
                // again.
                activity!!.unregisterReceiver(
                    cameraApScanReceiver
                )
                val rs = wifiManager!!.scanResults
                val cameraSSIDArray: ArrayList<String> = ArrayList()
                // For example, results "SensorCam-A1", "HomeNet" and "RVDP-B2" give a list of two,
                // which leads to the picker. The prefixes cannot both match one SSID, so each scan
                // result adds at most one entry.
                for (r in rs) {
                    val ssid = r.SSID
                    for (mPrefix in AVAILABLE_CAMERA_SSID) {
                        if (ssid.startsWith(mPrefix)) {
                            cameraSSIDArray.add(r.SSID)

                        }
                    }
                }
                handleSearchCameraSsidResult(cameraSSIDArray)
            }

        override fun handleMessage(msg: Message) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The search starts each time the view is built and is stopped in onDestroyView.
        val rootView: View = inflater.inflate(R.layout.fragment_title_bar_only, container, false)
        setupViewComponents(rootView)
        searchDevice()
        return rootView
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
    }

    private fun initTitleBar(view: View) {
        val buttonLeft = view.findViewById<ImageButton>(R.id.imgBtnLeft)
        // The button is hidden rather than removed, so the title bar keeps its layout.
        buttonLeft.visibility = View.INVISIBLE
        val headTitle = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        headTitle.setText(R.string.turn_on_device)
    }

    private fun searchDevice() {
        setupAndShowSearchingDialog()
        searchCameraSsid()
    }

    private fun setupAndShowSearchingDialog() {
        // runOnUiThread runs the block at once when already on the UI thread, so loadingDialog is
        // set before searchCameraSsid starts.
        activity!!.runOnUiThread {
            loadingDialog = CustomDialog(activity!!)
            val loadingView: View =
                activity!!.getLayoutInflater().inflate(R.layout.dialog_loading, null)
            val ivContent =
                loadingView.findViewById<ImageView>(R.id.imageViewContent)
            ivContent.setImageDrawable(activity!!.getDrawable(R.mipmap.img_search_did_02))
            // This dialog shows a still image instead of the spinner used by the connecting
            // dialog.
            loadingView.findViewById<View>(R.id.imageViewContent).visibility = View.VISIBLE
            loadingView.findViewById<View>(R.id.rotateLoading).visibility = View.GONE
            val tvDesc =
                loadingView.findViewById<TextView>(R.id.textViewMessage)
            tvDesc.setText(R.string.searching)
            loadingDialog!!.setContentView(loadingView)
                .setLeftButton(
                    resources.getString(R.string.btn_cancel),
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Cancelling removes the pending timeout so the results are not
                            // handled after the wizard has been told to cancel.
                            handler.removeCallbacks(handler.runnableCameraApScanResult)
                            // unregisterReceiver throws if the receiver has already been removed,
                            // which happens once the results runnable has run, so the error is
                            // swallowed.
                            try {
                                activity!!.unregisterReceiver(cameraApScanReceiver)
                            } catch (e: Exception) {
                                //ignored
                            }
                            postEventBus(WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_CANCEL, null)
                        }
                    }).setCancelable(false).show()
        }
    }

    /**
     * obj becomes the event's payload. Only the success event carries one, the BSSID string.
     */
    private fun postEventBus(eventId: Int, obj: Any?) {
        val event = WizardFlowEvent()
        event.event = eventId
        event.setObject(obj)
        EventBus.getDefault().post(event)
    }

    private fun searchCameraSsid() {
        cameraApScanReceiver = CameraApScanReceiver()
        // The receiver is registered before startScan so that a quick broadcast is not missed.
        activity!!.registerReceiver(
            cameraApScanReceiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        )
        wifiManager = activity!!.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager!!.startScan()
        // Read the scan results after 7 s even if no scan broadcast arrives
        handler.postDelayed(handler.runnableCameraApScanResult, 7000.toLong())
    }

    private inner class CameraApScanReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Removes the pending timeout before posting, so one broadcast makes the runnable run
            // once instead of twice.
            handler.removeCallbacks(handler.runnableCameraApScanResult)
            handler.post(handler.runnableCameraApScanResult)
        }
    }

    private fun handleSearchCameraSsidResult(cameraSsid: ArrayList<String>) {
        // Closes the searching dialog in every branch. The one-camera branch then opens the
        // connecting dialog.
        dismissLoadingDialog()
        if (cameraSsid.isEmpty() || cameraSsid.size == 0) {
            Log.v("hsc", "could not find any camera")
            // Uses a raw event id instead of a WizardFlowEvent constant.
            postEventBus(21, null)
        } else if (cameraSsid.size == 1) {
            Log.v("hsc", "only one camera")
            connectCameraSsid(cameraSsid[0])
        } else {
            Log.v("hsc", "many cameras")
            showSelectCamera(cameraSsid)
        }
    }

    private fun dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing()) {
                loadingDialog!!.dismiss()
            }
        }
    }

    /**
     * Builds a list dialog of the matching SSIDs. Tapping a row connects to that SSID, and Cancel
     * posts the wizard's cancel event.
     */
    private fun showSelectCamera(cameraSsid: ArrayList<String>) {
        val container =
            LinearLayout(ContextThemeWrapper(activity, R.style.CustomListView))
        container.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        val listView = ListView(activity)
        listView.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        listView.setBackgroundColor(Color.WHITE)
        listView.divider =
            ColorDrawable(ContextCompat.getColor(context!!, R.color.listDividerColor))
        listView.dividerHeight = 1
        val adapter: ArrayAdapter<String> =
            object : ArrayAdapter<String>(
                activity!!,
                android.R.layout.simple_list_item_1,
                cameraSsid
            ) {
                // ArrayAdapter reuses row views, so the size and colour are set again on every
                // call.
                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    var convertView = convertView
                    convertView = super.getView(position, convertView, parent)
                    val textView = convertView.findViewById<TextView>(android.R.id.text1)
                    textView.textSize = 24f
                    textView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.subText
                        )
                    )
                    return convertView
                }
            }
        listView.adapter = adapter
        container.addView(listView)
        // The dialog is built before the click listener is attached, so the listener can dismiss
        // it.
        val dialog = CustomDialog(activity!!).setContentView(container)
            .setLeftButton(
                activity!!.getText(R.string.btn_cancel).toString(),
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        postEventBus(WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_CANCEL, null)
                    }
                }).show()
        listView.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    arg0: AdapterView<*>?,
                    arg1: View?,
                    index: Int,
                    arg3: Long
                ) {
                    // Row positions match list indices because the adapter is backed by the same
                    // cameraSsid list.
                    connectCameraSsid(cameraSsid[index])
                    dialog.dismiss()
                }
            }
    }

    private fun connectCameraSsid(cameraSsid: String) {
        setupAndShowLoadingDialog(cameraSsid)
        handleConnectCameraWifiAP(cameraSsid)
    }

    /**
     * Replaces loadingDialog with a connecting dialog titled with the chosen SSID and a running
     * spinner. Dismissing it is left to the success callback.
     */
    private fun setupAndShowLoadingDialog(cameraSsid: String) {
        activity!!.runOnUiThread {
            loadingDialog = CustomDialog(activity!!)
            loadingDialog!!.setTitleText(cameraSsid)
            val loadingView = activity!!.layoutInflater.inflate(R.layout.dialog_loading, null)
            val tvDesc =
                loadingView.findViewById<TextView>(R.id.textViewMessage)
            tvDesc.setText(R.string.connecting)
            val rotateLoading =
                loadingView.findViewById<View>(R.id.rotateLoading) as RotateLoading
            rotateLoading.start()
            loadingDialog!!.setContentView(loadingView)
                .setLeftButton(
                    resources.getString(R.string.btn_cancel),
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // wifiHelper is created right after this dialog is set up, so it is
                            // set by the time Cancel can be pressed.
                            wifiHelper!!.disConnect()
                            postEventBus(WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_CANCEL, null)
                        }
                    }).setCancelable(false).show()
        }
    }

    /**
     * A new WifiHelper is created for each attempt, and the listener must be set before connect is
     * called so that no result is lost.
     */
    private fun handleConnectCameraWifiAP(cameraSsid: String) {
        wifiHelper = WifiHelper(activity!!)
        wifiHelper!!.setListener(object : WifiHelper.Listener {
            override fun onConnectedSuccess() {
                // serverAddress is the DHCP server's IPv4 address as an int. It is formatted only
                // for the log.
                val ip = Formatter.formatIpAddress(wifiManager!!.dhcpInfo.serverAddress)
                // The BSSID is uppercased with Locale.US so that the result does not depend on the
                // device language, then passed on as the event payload.
                val mac = wifiManager!!.connectionInfo.bssid.uppercase(Locale.US)
                Log.v("hsc", "onConnectedSuccess, host ip=" + ip + " mac=" + mac)
                postEventBus(WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_SUCCESSFUL, mac)
                dismissLoadingDialog()
            }

            // Only the failure event is posted here, and the connecting dialog stays until the
            // wizard reacts.
            override fun onConnectedFail(errorCode: Int) {
                Log.v("hsc", "onConnectedFail")
                postEventBus(WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_FAIL, null)
            }

        })
        wifiHelper!!.connect(cameraSsid, DEFAULT_CAMERA_AP_PASSWORD)
    }


    override fun onDestroyView() {
        // The scan started with this view ends with it, so no result is handled without a view.
        handler.removeCallbacks(handler.runnableCameraApScanResult)
        try {
            // activity may already be null here. The safe call skips the unregister, and the try
            // covers a receiver that was already removed.
            activity?.unregisterReceiver(cameraApScanReceiver)
        } catch (e: Exception) {
            //ignored
        }
        super.onDestroyView()
    }

    /**
     * The fragment receives wizard events only while it is resumed, so back presses are not
     * handled while it is paused.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }


    /**
     * BACKGROUND mode delivers the event off the main thread when it is posted from the main
     * thread. The handler only re-posts, so it does not touch views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        // Turns the wizard's generic back press into this step's own back event. Other events are
        // ignored.
        if (event.event == WizardFlowEvent.BACK_PRESS) {
            postEventBus(WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_BACK, null)
        }
    }

    companion object {
        /**
         * SSID prefixes that mark an access point as a camera. Matching is case-sensitive
         * startsWith.
         */
        private val AVAILABLE_CAMERA_SSID =
            arrayOf("SensorCam-", "RVDP-"
            )
        private var DEFAULT_CAMERA_AP_PASSWORD = "12345678"

        /**
         * Has no arguments, and the fragment keeps no state between instances.
         */
        fun newInstance(): SearchAndConnectDeviceFragment =
            SearchAndConnectDeviceFragment()
    }
}
