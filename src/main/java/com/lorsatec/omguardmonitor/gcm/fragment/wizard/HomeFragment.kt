/*
 * Shows the wizard's home screen: a title bar, a looping animation and buttons whose choices
 * become WizardFlowEvent posts that BaseFragment acts on. The add and search buttons first check
 * Wi-Fi. If it is not ready, a confirm dialog opens the system Wi-Fi settings with a request code,
 * and onActivityResult re-checks the state for that code before posting. While resumed, the screen
 * also subscribes to the bus so that a forwarded back key becomes HOME_BACK.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.general.WifiInformation

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : Fragment() {
    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    /**
     * Each request code ties a settings round trip to the action that onActivityResult resumes.
     */
    private val RESULT_REQ_CODE_WIFI_SETTINGS_FOR_EXIST = 1001
    private val RESULT_REQ_CODE_WIFI_SETTINGS_FOR_NEW = 1002
    private val RESULT_REQ_CODE_WIFI_SETTINGS_FOR_MANUAL = 1003

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_wizard_home, container, false)
        setupViewComponents(rootView)
        return rootView
    }

    private fun setupViewComponents(rootView: View) {
        initTitleBar(rootView)
        initanimation(rootView)
        initFunctionsSet(rootView)
    }

    private fun initTitleBar(rootView: View) {
        val btnSelectBack = rootView.findViewById<ImageButton>(R.id.imgBtnLeft)
        btnSelectBack.setImageResource(R.drawable.btn_select_back)
        btnSelectBack.setOnClickListener { postEventBus(WizardFlowEvent.HOME_BACK, null) }

        val textViewHeaderTitle = rootView.findViewById<TextView>(R.id.textViewHeaderTitle)
        textViewHeaderTitle.setText(R.string.device_setup)
    }

    private fun initanimation(rootView: View) {
        val imageViewAnimation = rootView.findViewById<ImageView>(R.id.imageViewAnimation)
        // The ImageView's drawable from the layout must be an AnimationDrawable, or this cast
        // throws.
        val textAnimation = imageViewAnimation.drawable as AnimationDrawable
        textAnimation.start()
    }

    private fun initFunctionsSet(rootView: View) {
        val btnAddDevice = rootView.findViewById<Button>(R.id.btnAddNewDevice)
        btnAddDevice.setOnClickListener {
            // Adding a device needs only Wi-Fi switched on. Searching existing devices (below)
            // needs a connection that reports an SSID.
            if (isWiFiEnabled) {
                postEventBus(WizardFlowEvent.HOME_ADD_NEW_DEVICE, null)
            } else {
                showConfirmWiFiStatusDialog(RESULT_REQ_CODE_WIFI_SETTINGS_FOR_NEW)
            }
        }

        val btnSearchDeviceID = rootView.findViewById<Button>(R.id.btnSearchDeviceID)
        btnSearchDeviceID.setOnClickListener {
            if (onWiFiRouterConnected) {
                postEventBus(WizardFlowEvent.HOME_SEARCH_EXIST_DEVICE, null)
            } else {
                showConfirmWiFiStatusDialog(RESULT_REQ_CODE_WIFI_SETTINGS_FOR_EXIST)
            }
        }

        val btnManualInput = rootView.findViewById<Button>(R.id.btnManualInput)
        // Opens a viewer for a local MP4 path and posts no wizard event, so the screen stays as it
        // is.
        btnManualInput.setOnClickListener {
            val playUri = "/vendor/media/InstallationVideo.mp4"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(playUri))
            intent.setDataAndType(Uri.parse(playUri), "video/mp4")
            startActivity(intent)
        }

    }

    private fun showConfirmWiFiStatusDialog(requestCode: Int) {
        // The left button's listener is empty and adds no action; only the right button launches
        // Wi-Fi settings with the given request code.
        CustomDialog(activity)
                .setContentText(this.getText(R.string.tips_wifi_not_connected))
                .setLeftButton(activity.getText(R.string.btn_cancel).toString(), View.OnClickListener {
                })
                .setRightButton(activity.getText(R.string.btn_ok).toString(), View.OnClickListener {
                    startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), requestCode)
                })
                .setCancelable(true).setCanceledOnTouchOutside(false).show()
    }

    /**
     * True only when WifiInformation reports a non-null connected SSID.
     */
    private val onWiFiRouterConnected: Boolean
        get() = WifiInformation.getConnectedSsid(activity) != null

    private val isWiFiEnabled: Boolean
        get() = WifiInformation.isWiFiEnabled(activity)

    private fun postEventBus(eventType: Int, eventObject: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.setEvent(eventType)
        wizardFlowEvent.setObject(eventObject)
        EventBus.getDefault().post(wizardFlowEvent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not read; the Wi-Fi state is checked again instead, so returning from
        // settings without the needed state posts nothing and the user stays here.
        if (requestCode == RESULT_REQ_CODE_WIFI_SETTINGS_FOR_EXIST) {
            if (onWiFiRouterConnected) {
                postEventBus(WizardFlowEvent.HOME_SEARCH_EXIST_DEVICE, null)
            }
        } else if (requestCode == RESULT_REQ_CODE_WIFI_SETTINGS_FOR_NEW) {
            if (isWiFiEnabled) {
                postEventBus(WizardFlowEvent.HOME_ADD_NEW_DEVICE, null)
            }
        } else if (requestCode == RESULT_REQ_CODE_WIFI_SETTINGS_FOR_MANUAL) {
            if (isWiFiEnabled) {
                postEventBus(WizardFlowEvent.HOME_MANUAL_INPUT, null)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribed only while resumed, so BACK_PRESS reaches this handler only while the screen
        // is active.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on an EventBus background thread. The HOME_BACK posted from there reaches
     * BaseFragment's MAIN-mode subscriber, which finishes the activity on the main thread, so
     * pressing back on this screen closes the wizard.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(wizardFlowEvent: WizardFlowEvent) {
        val event = wizardFlowEvent.getEvent()

        when (event) {
            WizardFlowEvent.BACK_PRESS -> postEventBus(WizardFlowEvent.HOME_BACK, null)
            else -> {
            }
        }
    }
}
