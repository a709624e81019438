/*
 * Runs the wizard step where the user picks a 2.4 GHz Wi-Fi network and types its password, then
 * reports the result over EventBus. Tapping the network button shows a searching dialog, registers
 * a scan-results receiver, starts a Wi-Fi scan and arms a 7-second timeout. Whichever comes first,
 * the broadcast or the timeout, runs a single runnable. That runnable filters the results, closes
 * the dialog and opens a list dialog. Picking an entry fills the SSID, signal and security fields
 * and enables the password box. OK then posts a fresh WizardParameters holding the SSID and
 * password.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.model.WizardParameters
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.p2p.device.P2PDev
import com.victor.loading.rotate.RotateLoading

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SetupNetworkFragment : Fragment() {

    companion object {
        /**
         * Static, so one value is shared by every instance of this fragment. newInstance sets it,
         * and initWiFiInfo reads it with !!, so creating the view without going through
         * newInstance throws.
         */
        var wizardParameters: WizardParameters? = null

        fun newInstance(wizardParameters: WizardParameters): SetupNetworkFragment {
            this.wizardParameters = wizardParameters
            return SetupNetworkFragment()
        }

        /**
         * Ignores all messages and is used only to post and cancel runnables. The no-argument
         * Handler binds to the Looper of the thread that constructs it, which here is the thread
         * that creates the fragment.
         */
        class WifiHandler : Handler() {
            override fun handleMessage(msg: Message) {}
        }
    }

    private var btnManageNetwork: Button? = null
    private var btnOK: Button? = null
    private var editNetworkPassword: EditText? = null
    private var textMacAddress: TextView? = null
    private var textViewSignalStrength: TextView? = null
    private var textViewSecurity: TextView? = null
    /**
     * Kept in the same order as the SSID list built alongside it, so a list position picks the
     * matching ScanResult. It is cleared and refilled on each scan.
     */
    private var availableWifiScanResultArray: ArrayList<ScanResult> = ArrayList()

    //for end loading dialog
    internal var loadingDialog: CustomDialog? = null


    //scan network
    internal var networkScanReceiver: NetworkScanReceiver? = null
    /**
     * Removing before posting cancels the pending 7-second timeout, so the result runnable runs
     * only once per search. If the timeout fires first, the runnable unregisters this receiver, so
     * no later broadcast reaches it.
     */
    inner class NetworkScanReceiver : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            handler.removeCallbacks(runnableNetworkScanResult)
            handler.post(runnableNetworkScanResult)
        }
    }

    /**
     * Unregisters the receiver first, because this runs at most once per search. If the timeout
     * path runs without a broadcast, scanResults may still hold the results of an earlier scan.
     */
    private val runnableNetworkScanResult = Runnable() {
        activity.unregisterReceiver(networkScanReceiver)

        val networkSsids: ArrayList<String> = ArrayList()
        availableWifiScanResultArray.clear()
        // wifiManager is assigned only in searchNetworkSsid, so this runnable depends on a search
        // having started.
        var result: List<ScanResult> = wifiManager!!.scanResults
        for (i in result.indices) {
            //keep only 2.4 GHz networks that are not camera APs
            val resultFrequency = result[i].frequency
            // Frequency is in MHz: 2437 (channel 6) is kept, while 5180 (a 5 GHz channel) is
            // dropped.
            if (resultFrequency in 2400..2500) {
                val filterResult = result[i].SSID
                if (!P2PDev.isCameraAp(filterResult)) {
                    networkSsids.add(filterResult)
                    availableWifiScanResultArray.add(result[i])
                }
            }
        }
        // The two lists were filled in step, so index i refers to the same network in both.
        handleSearchNetworkSsidResult(networkSsids)
    }


    //platform wifi manager
    private val handler = WifiHandler()
    private var wifiManager: WifiManager? = null


    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The inflater is nullable in this override's signature and is unwrapped with !!.
        val rootView = inflater!!.inflate(R.layout.fragment_wizard_setup_network, container, false)
        setupViewComponents(rootView)
        return rootView
    }

    private fun setupViewComponents(rootView : View) {
        initTitleBar(rootView)
        initWiFiInfo(rootView)
        // Must run after initWiFiInfo, because it casts textViewSecurity to a non-null TextView.
        initFunctionsSet(rootView)
    }

    private fun initTitleBar(rootView : View) {
        val imgBtnLeft = rootView.findViewById<ImageButton>(R.id.imgBtnLeft)
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                postEventBus(WizardFlowEvent.SETUP_NETWORK_BACK, null)
            }
        })

        val textViewHeaderTitle = rootView.findViewById<TextView>(R.id.textViewHeaderTitle)
        textViewHeaderTitle.setText(R.string.setup_wizard)
    }

    private fun initWiFiInfo(rootView : View) {
        textViewSignalStrength = rootView.findViewById<TextView>(R.id.textViewSignalStrength)
        textViewSecurity = rootView.findViewById<TextView>(R.id.textViewSecurity)
        textMacAddress = rootView.findViewById<TextView>(R.id.textMacAddress)
        if (textMacAddress != null) {
            textMacAddress!!.setText(wizardParameters!!.macAddress)
        }
    }

    private fun initFunctionsSet(rootView : View) {
        btnManageNetwork = rootView.findViewById<Button>(R.id.btnManageNetwork)
        editNetworkPassword = rootView.findViewById<EditText>(R.id.editNetworkPassword)
        // Stays disabled until a network is chosen in the list dialog.
        editNetworkPassword!!.setEnabled(false)
        val btnShowPassword = rootView.findViewById<ImageButton>(R.id.btnShowPassword)
        btnOK = rootView.findViewById<Button>(R.id.btnOK)

        val textView = rootView.findViewById<TextView>(R.id.wifiPasswordTips)
        btnManageNetwork!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                searchNetwork()
            }
        })

        // The casts throw if any of these views is missing from the layout.
        editNetworkPassword!!.addTextChangedListener(P2PDevManager.getWiFiPasswordWatcher(editNetworkPassword as EditText, btnOK as View, textViewSecurity as TextView, textView))

        btnShowPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Alert.switchWiFiPasswordInputType(activity, editNetworkPassword!!, v)
            }
        })

        btnOK!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A new WizardParameters is built instead of reusing the companion one. The SSID
                // is read from the button label, which the list dialog overwrites when a network
                // is picked.
                val wp = WizardParameters()
                wp.setWiFiInfo(btnManageNetwork!!.text.toString(), editNetworkPassword!!.text.toString())
                postEventBus(WizardFlowEvent.SETUP_NETWORK_OK, wp)
            }
        })
    }

    private fun searchNetwork() {
        setupAndShowSearchingDialog()
        searchNetworkSsid()
    }

    /**
     * Builds and shows the non-cancelable searching dialog on the UI thread. Its cancel button
     * clears the timeout and unregisters the receiver, then posts event code 21.
     */
    private fun setupAndShowSearchingDialog() {
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                loadingDialog = CustomDialog(activity)
                val loadContent = activity.getLayoutInflater().inflate(R.layout.dialog_loading, null)
                loadContent.findViewById<TextView>(R.id.textViewMessage).setText(R.string.searching)
                loadContent.findViewById<RotateLoading>(R.id.rotateLoading).start()
                loadingDialog!!.setContentView(loadContent)
                        .setLeftButton(resources.getString(R.string.btn_cancel), object : View.OnClickListener {
                            override fun onClick(v: View) {
                                handler.removeCallbacks(runnableNetworkScanResult)
                                try {
                                    // Wrapped in try because the receiver may already be
                                    // unregistered by the result runnable.
                                    activity.unregisterReceiver(networkScanReceiver)
                                } catch (e: Exception) {
                                    //not need to do anything here
                                }
                                postEventBus(21, null)
                            }
                        })
                        .setCancelable(false)
                        .show()
            }
        })
    }

    private fun handleSearchNetworkSsidResult(networkSsids : ArrayList<String>) {
        dismissLoadingDialog()
        showSelectNetwork(networkSsids)
    }

    /**
     * Does nothing if the dialog was never created or is already closed.
     */
    private fun dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }
    }

    /**
     * Wraps a ListView of SSIDs in a CustomDialog. A tap copies the chosen network's details into
     * the form and closes the dialog.
     */
    private fun showSelectNetwork(networkSsids : ArrayList<String>) {
        //Network SSID
        var scrollViewLayout = LinearLayout(ContextThemeWrapper(activity, R.style.CustomListView))
        scrollViewLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val listView = ListView(activity)
        listView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        listView.setBackgroundColor(Color.WHITE)
        listView.divider = ColorDrawable(ContextCompat.getColor(context, R.color.listDividerColor))
        listView.dividerHeight = 1

        val adapter = object : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, networkSsids) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val text1 = view.findViewById<TextView>(android.R.id.text1)
                //Custom textView properties
                text1.setTextSize(24f)
                text1.setTextColor(ContextCompat.getColor(context, R.color.subText))
                return view
            }
        }
        listView.adapter = adapter

        scrollViewLayout.addView(listView)
        // The cancel button gets no listener, so nothing in the form changes on cancel.
        val dlg = CustomDialog(activity).setContentView(scrollViewLayout)
                .setLeftButton(activity.getText(R.string.btn_cancel).toString(), null)
                .show()
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            btnManageNetwork!!.text = networkSsids[position]
            android.util.Log.v("hsc", "level = " + availableWifiScanResultArray[position].level)
            android.util.Log.v("hsc", "capabilities = " + availableWifiScanResultArray[position].capabilities)
            // calculateSignalLevel maps the RSSI in dBm onto levels 0 to 99, and a stronger signal
            // gives a higher number.
            textViewSignalStrength!!.setText(String.format(getString(R.string.signal_strength), WifiManager.calculateSignalLevel(availableWifiScanResultArray[position].level, 100)))
            // capabilities is the raw ScanResult text, for example "[WPA2-PSK-CCMP][ESS]".
            textViewSecurity!!.setText(String.format(getString(R.string.security), availableWifiScanResultArray[position].capabilities))
            //set edit text enabled
            editNetworkPassword!!.setEnabled(true)
            dlg.dismiss()
        }
    }

    /**
     * The receiver is registered before startScan so the results broadcast cannot be missed. The
     * delayed post covers the case where no broadcast arrives within 7000 ms.
     */
    private fun searchNetworkSsid() {
        networkScanReceiver = NetworkScanReceiver()
        activity.registerReceiver(networkScanReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager!!.startScan()
        handler.postDelayed(runnableNetworkScanResult, 7000)
    }


    /**
     * Posts to the default bus, so every registered subscriber receives the event, including this
     * fragment's own onAddDeviceFlowEvent while it is resumed.
     */
    internal fun postEventBus(event: Int, obj: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.setEvent(event)
        wizardFlowEvent.setObject(obj)
        EventBus.getDefault().post(wizardFlowEvent)
    }

    override fun onResume() {
        super.onResume()
        // Subscribed only between onResume and onPause, so BACK_PRESS is handled only while the
        // fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Cancels the pending timeout so the result runnable cannot run after destruction. The try
        // block covers a receiver that was never registered or is already gone.
        handler.removeCallbacks(runnableNetworkScanResult)
        try {
            activity.unregisterReceiver(networkScanReceiver)
        } catch (e: Exception) {
            //already unregistered or never registered
        }
        super.onDestroy()
    }

    //defined FlowEvent to receive eventBus
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(wizardFlowEvent: WizardFlowEvent) {
        // With BACKGROUND mode, EventBus runs this off the main thread when the post came from it.
        // BACK_PRESS is turned into SETUP_NETWORK_BACK, the same event the title-bar back button
        // sends. Other codes, including the events this fragment posts itself, fall through
        // unhandled.
        when (wizardFlowEvent.getEvent()) {
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.SETUP_NETWORK_BACK, null)
            }
        }
    }
}
