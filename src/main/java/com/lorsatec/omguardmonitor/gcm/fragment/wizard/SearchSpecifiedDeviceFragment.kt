/*
 * Joins the camera's own Wi-Fi access point for a given device id and reports the result as
 * WizardFlowEvent codes on the default EventBus. onCreateView shows a non-cancelable loading
 * dialog, derives the SSID from the id with covertToCameraSSID, and hands the SSID and a fixed
 * password to WifiHelper. The helper's success or failure callback posts the matching event and
 * closes the dialog, while Cancel in the dialog posts a cancel event instead. While resumed, the
 * fragment also turns BACK_PRESS into SEARCH_SPECIFIED_DEVICE_BACK.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.general.WifiHelper
import com.victor.loading.rotate.RotateLoading

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchSpecifiedDeviceFragment : Fragment() {

    /**
     * Assigned on the UI thread in setupAndShowSearchingDialog and null until then, which
     * dismissLoadingDialog checks before use.
     */
    var loadingDialog: CustomDialog? = null
    /**
     * Held in a field so the fragment keeps a reference to the helper and its listener after
     * connectCameraSsid returns.
     */
    private var wifiHelper: WifiHelper? = null
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_title_bar_only, container, false)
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
        imageBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })

        val textTitle: TextView = view.findViewById(R.id.textViewHeaderTitle) as TextView
        textTitle.setText(R.string.manual_input)
    }

    /**
     * The id comes from the arguments set by newInstance; the companion value is used only when
     * the arguments or that key are missing.
     */
    private fun searchDevice() {
        // Step.1 : Setup and show searching dialog
        setupAndShowSearchingDialog()
        // Step.2 : Search
        connectCameraSsid(covertToCameraSSID(arguments?.getString(ARG_DEVICE_ID) ?: deviceId))
    }

    private fun setupAndShowSearchingDialog() {
        // Called from onCreateView on the main thread, so this runnable executes immediately and
        // the dialog exists before the Wi-Fi connect begins.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                loadingDialog = CustomDialog(activity)

                val contentView: View = activity.layoutInflater.inflate(R.layout.dialog_loading, null)
                val textView: TextView = contentView.findViewById(R.id.textViewMessage) as TextView
                textView.setText(R.string.connecting)
                val customLoadingView: RotateLoading = contentView.findViewById(R.id.rotateLoading) as RotateLoading
                customLoadingView.start()

                // Not cancelable: only the Cancel button or one of the WifiHelper callbacks closes
                // it.
                loadingDialog!!.setContentView(contentView)
                        .setLeftButton(resources.getString(R.string.btn_cancel), object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dismissLoadingDialog()
                                postEventBus(WizardFlowEvent.SEARCH_SPECIFIED_DEVICE_CANCEL, null)
                            }
                        })
                        .setCancelable(false)
                        .show()
            }
        })
    }

    private fun connectCameraSsid(cameraSsid: String) {
        val wifiName: String = cameraSsid
        val wifiPassword: String = DEFAULT_CAMERA_AP_PASSWORD
        // Each call creates a new helper that replaces any earlier one in the field; the listener
        // is set before connect so both callbacks are in place.
        wifiHelper = WifiHelper(activity)
        wifiHelper!!.setListener(object : WifiHelper.Listener {
            override fun onConnectedSuccess() {
                Log.v("hsc", "onConnectedSuccess")
                postEventBus(WizardFlowEvent.SEARCH_SPECIFIED_DEVICE_SUCCESSFUL, null)
                dismissLoadingDialog()
            }

            // The errorCode is only received here; the posted fail event carries no payload.
            override fun onConnectedFail(errorCode: Int) {
                Log.v("hsc", "onConnectedFail")
                postEventBus(WizardFlowEvent.SEARCH_SPECIFIED_DEVICE_FAIL, null)
                dismissLoadingDialog()
            }
        })
        wifiHelper!!.connect(wifiName, wifiPassword)
    }

    // The camera's AP SSID is "RVDP-" followed by characters 5..10 of the device id
    private fun covertToCameraSSID(deviceId: String): String {
        // The id must have at least 11 characters, or substring throws
        // StringIndexOutOfBoundsException; an id of exactly 11 characters yields the prefix plus
        // its last six.
        return "RVDP-" + deviceId.substring(5, 11)
    }

    /**
     * Wraps an event code and optional payload in a new WizardFlowEvent and posts it; this
     * fragment's own handler ignores every code except BACK_PRESS.
     */
    fun postEventBus(event: Int, obj: Any?) {
        val addDeviceFlowEvent: WizardFlowEvent = WizardFlowEvent()
        addDeviceFlowEvent.setEvent(event)
        addDeviceFlowEvent.setObject(obj)
        EventBus.getDefault().post(addDeviceFlowEvent)
    }

    /**
     * Safe to reach from Cancel and from either connect callback, since it checks both that the
     * dialog exists and that it is showing.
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
        EventBus.getDefault().register(this);
    }

    /**
     * Unregistering here pairs with registering in onResume, so the subscription exists only while
     * the fragment is resumed.
     */
    override fun onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered off the main thread; only BACK_PRESS is acted on, and the handler touches no
     * views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(addDeviceFlowEvent: WizardFlowEvent) {
        val event: Int = addDeviceFlowEvent.getEvent();
        when (event) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.SEARCH_SPECIFIED_DEVICE_BACK, null)
            }
        }
    }

    companion object {
        /**
         * The id is kept in the companion and in fragment arguments. Each instance reads its own
         * id from its arguments, which are restored if the process is recreated.
         */
        @JvmStatic
        private var deviceId: String = ""

        fun newInstance(deviceId: String): SearchSpecifiedDeviceFragment {
            // The companion copy becomes the fallback id for any instance later created without
            // arguments, so it always holds the id from the most recent newInstance call.
            SearchSpecifiedDeviceFragment.deviceId = deviceId
            val f = SearchSpecifiedDeviceFragment()
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceId)
            f.arguments = args
            return f
        }

        /**
         * Same key for writing in newInstance and reading in searchDevice, so the id round-trips
         * through the arguments Bundle.
         */
        private const val ARG_DEVICE_ID = "deviceId"

        private val DEFAULT_CAMERA_AP_PASSWORD = "12345678"
    }

}
