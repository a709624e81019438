/*
 * Runs one camera setup step. A LAN search must find exactly one device, and its id is kept. The
 * Wi-Fi credentials from the shared wizardParameters are sent to that device over HTTP, the phone
 * joins that network, and a P2P device is created and connected. Each stage moves a progress
 * circle forward, and every failure or success is posted as a WizardFlowEvent on the default
 * EventBus. Setup starts from onCreateView, so newInstance must set wizardParameters first, and a
 * two-minute handler timeout guards the P2P connection until the connected status cancels it.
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
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.model.WizardParameters
import com.lorsatec.sdk.general.WifiHelper
import com.lorsatec.sdk.p2p.device.LanSearchManager
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.P2PListener
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result
import com.lorsatec.sdk.p2p.device.ovseries.HttpCommand
import com.lorsatec.sdk.ui.CircleView
import com.lorsatec.sdk.ui.CircleViewAnimation

import java.util.LinkedList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SetupCameraFragment : Fragment(), P2PListener {
    companion object {
        /**
         * This lives on the companion object, so every instance shares it. The setup code
         * dereferences it with !!, so it must be set before onCreateView runs.
         */
        var wizardParameters : WizardParameters? = null
        /**
         * Passed as the third argument to newP2PDev when the device is created after the phone has
         * joined the network.
         */
        val DEFAULT_SECURITY_CODE = "123456"

        fun newInstance(wizardParameters : WizardParameters) : SetupCameraFragment {
            this.wizardParameters = wizardParameters
            return SetupCameraFragment()
        }
    }

    private var circleView : CircleView? = null

    /**
     * Set only in onConnectedSuccess and null until then, which is why onResume, onPause and
     * failToConnect depend on that callback having run.
     */
    var p2pDevice: P2PDev? = null
    var deviceId : String = ""

    /**
     * Posted with a two-minute delay right after startConn and removed in onStatusUpdated on
     * connect. If it runs, the connection attempt is stopped and a failure event is posted.
     */
    internal var failToConnectRunnable : Runnable = object : Runnable {
        override fun run() {
            failToConnect()
        }
    }

    /**
     * Bound to the looper of the thread that creates the fragment. It is used only to delay
     * runnables, so handleMessage stays empty.
     */
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view : View = inflater.inflate(R.layout.fragment_wizard_setup_camera, container, false)

        setupViewComponents(view)
        // The search starts as soon as the view exists, before the fragment is resumed and
        // registered on the bus.
        startSetup()

        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        val imgBtnLeft : ImageButton = view.findViewById(R.id.imgBtnLeft) as ImageButton
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        // An invisible view takes no clicks, so the back event below cannot be triggered from this
        // screen.
        imgBtnLeft.visibility = View.INVISIBLE
        imgBtnLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                postEventBus(WizardFlowEvent.SETUP_CAMERA_BACK, null)
            }
        })

        val viewHeaderTitle : TextView = view.findViewById(R.id.textViewHeaderTitle) as TextView
        viewHeaderTitle.setText(R.string.setup_wizard)
    }

    private fun initFunctionsSet(view: View) {
        initCircle(view)
    }

    private fun initCircle(view: View) {
        circleView = view.findViewById(R.id.circleView) as CircleView
        circleView!!.setBackgroundColor(0xffdbdbdb.toInt())
        circleView!!.setColor(resources.getColor(R.color.mainColor))
        circleView!!.setStrokeWidth(20)

        // The first sweep goes from 0 to 60 over five seconds while the LAN search runs. Later
        // stages go 60 to 180 for the Wi-Fi join, 180 to 355 for the P2P connection, and 360 on
        // success.
        setCircle(0, 60, 5000)
    }

    fun setCircle(newAngle : Int, durationMillis : Long) {
        // Search, Wi-Fi and P2P callbacks can arrive off the UI thread. clearAnimation drops any
        // sweep still running before the new one starts. A step that comes after the fragment
        // has left its activity draws nothing.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                circleView!!.clearAnimation()
                val anim = CircleViewAnimation(circleView, newAngle)
                anim.setDuration(durationMillis)
                circleView!!.startAnimation(anim)
            }
        })
    }

    /**
     * Continues a stage's slow sweep from the angle the short sweep has just reached, e.g. from 60
     * to 180 over 45 seconds.
     */
    fun setCircle(oldAngle : Int, newAngle : Int, durationMillis : Long) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                circleView!!.clearAnimation()
                val anim = CircleViewAnimation(circleView, oldAngle, newAngle)
                anim.setDuration(durationMillis)
                circleView!!.startAnimation(anim)
            }
        })
    }

    private fun startSetup() {
        val lanSearchManager : LanSearchManager = LanSearchManager()
        lanSearchManager.setOnSearchListener(object : LanSearchManager.OnSearchListener {
            override fun onSearch(results: LinkedList<SearchLAN_Result>?) {
                // A null result list throws here; it is not counted as a failed search.
                lanSearchCallback(results!!)
            }
        })
        lanSearchManager.startSearch()
    }

    private fun lanSearchCallback(results: LinkedList<SearchLAN_Result>) {
        // Zero results and two or more results both end the step with the same not-found event.
        if(results.size != 1) {
            postEventBus(WizardFlowEvent.SETUP_CAMERA_FAIL_TO_FOUND_DID, null)
            return
        }

        val searchLAN_Result : SearchLAN_Result = results.get(0)
        deviceId = searchLAN_Result.devId
        Log.v("hsc", "deviceId = " + deviceId)

        // The credentials go to the camera first. If this call returns false, the phone never
        // tries to join the network.
        if(!HttpCommand.setWifi(wizardParameters!!.ssid, wizardParameters!!.password)) {
            postEventBus(WizardFlowEvent.SETUP_CAMERA_FAIL_TO_SEND_HTTP, null)
            return
        }

        // A 500 ms jump to 60 is followed after the same 500 ms by the slow 60-to-180 sweep, so
        // the two animations do not overlap.
        setCircle(60, 500)
        handler.postDelayed(object : Runnable {
            override fun run() {
                setCircle(60, 180, 45 * 1000)
            }
        }, 500)

        val wifiHelper = WifiHelper(activity)
        wifiHelper.setListener(object : WifiHelper.Listener {
            override fun onConnectedSuccess() {
                Log.v("hsc", "onConnectedSuccess")
                // A null result from newP2PDev is reported as an existing-device failure, and no
                // connection is attempted.
                p2pDevice = P2PDevManager.getInstance(activity).newP2PDev(wizardParameters!!.deviceName, deviceId, DEFAULT_SECURITY_CODE)
                if(p2pDevice == null) {
                    postEventBus(WizardFlowEvent.SETUP_CAMERA_FAIL_EXISTED_DEVICE, null)
                    return
                }

                setCircle(180, 500)
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        setCircle(180, 355, 2 * 60 * 1000)
                    }
                }, 500)

                // The listener is attached before startConn so a connected status is delivered
                // here. The timeout is posted right after.
                p2pDevice!!.addP2PListener(this@SetupCameraFragment)
                p2pDevice!!.startConn(0)
                // The timeout matches the two-minute 180-to-355 sweep, so when time runs out the
                // circle stops just short of 360.
                handler.postDelayed(failToConnectRunnable, 2 * 60 * 1000)
            }

            override fun onConnectedFail(error : Int) {
                postEventBus(WizardFlowEvent.SETUP_CAMERA_FAIL_TO_CONNECT_WIFI_AP, null)
            }
        })
        wifiHelper.connect(wizardParameters!!.ssid, wizardParameters!!.password)
    }

    private fun failToConnect() {
        p2pDevice!!.stopConn(false)
        postEventBus(WizardFlowEvent.SETUP_CAMERA_FAIL_TO_CONNECT_DEVICE, null)
    }

    fun postEventBus(event: Int, obj: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.event = event
        wizardFlowEvent.`object` = obj
        EventBus.getDefault().post(wizardFlowEvent)
    }

    /**
     * Re-adds the P2P listener that onPause removed, so status updates reach this fragment only
     * while it is resumed. The timeout keeps running while it is paused.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)

        if(p2pDevice != null) {
            p2pDevice!!.addP2PListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)

        if(p2pDevice != null) {
            p2pDevice!!.removeP2PListener(this)
        }
    }

    override fun onStatusUpdated(id: Long, status: Int, data: Any?, obj: Any?) {
        // On connect, the timeout is cancelled, the device is added to the manager, and the circle
        // finishes at 360. Success is posted 500 ms later, after the final sweep. syncDateTime is
        // issued before that delayed post runs.
        if(status == P2PDev.CONN_INFO_CONNECTED) {
            Log.v("hsc", "TWICE")

            handler.removeCallbacks(failToConnectRunnable)

            P2PDevManager.getInstance(activity).appendP2PDev(p2pDevice!!)

            setCircle(360, 500)
            handler.postDelayed(object : Runnable {
                override fun run() {
                    postEventBus(WizardFlowEvent.SETUP_CAMERA_SUCCESSFUL, null)
                }
            }, 500)

            p2pDevice!!.syncDateTime()
        }
    }

    override fun onCommandRecieved(id: Long, commandCode: Int, data: Any?, obj: Any?) {
        Log.v("hsc", "onCommandRecieved, id = " + id + ", commandCode = " + commandCode)
    }

    /**
     * Receives events only between onResume and onPause. It reads the event code and does nothing
     * with it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event : WizardFlowEvent) {
        val eventCode : Int = event.event
    }
}
