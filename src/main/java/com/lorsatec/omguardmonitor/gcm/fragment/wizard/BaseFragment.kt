/*
 * Runs a device-setup wizard by showing one child screen at a time in R.id.fragmentMain and moving
 * between screens in response to WizardFlowEvent messages on the default EventBus. Child screens
 * post events, onAddDeviceFlowEvent maps each event code to the next screen, and
 * switchOperateFragment swaps the child through the child fragment manager. Values gathered along
 * the way accumulate in one WizardParameters object that is handed to later screens. The class
 * receives events only between onResume and onPause, and two companion flags record which branch
 * of the wizard the user entered.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.model.WizardParameters

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BaseFragment : KeyEventHandledFragment() {
    companion object {
        /**
         * Set to true by add-new and to false by search-existing on the home screen; shared steps
         * such as HOW_TO_LED_STATUS and MANUAL_INPUT_DEVICE_NAME_BACK read it to pick the return
         * screen. Because it lives in the companion, every instance shares it and it outlives any
         * one BaseFragment, unlike wizardParameters.
         */
        var newDevice = false
        /**
         * True when device-id entry was opened from the LAN search screen and false when it was
         * opened from home, so MANUAL_INPUT_EXIST_DEVICE_ID_BACK returns to whichever screen led
         * there.
         */
        var manualInputFromLanSearch = false

        fun newInstance(): BaseFragment {
            return BaseFragment()
        }
    }

    private var currentFragment: Fragment? = null
    /**
     * Filled field by field by the event handler and passed to the network, camera, password and
     * failure screens; each new BaseFragment starts with an empty one.
     */
    private var wizardParameters = WizardParameters()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_base, container, false)
        setupViewComponents(rootView)
        return rootView
    }

    private fun setupViewComponents(rootView: View) {
        setupFragment()
    }

    private fun setupFragment() {
        switchOperateFragment(HomeFragment.newInstance())
    }

    private fun switchOperateFragment(nextFragment: Fragment) {
        // The comparison is by instance, so a fresh newInstance() always replaces the current
        // screen.
        if (nextFragment == currentFragment) {
            Log.v("hsc", "same fragment");
            return;
        }

        currentFragment = nextFragment
        // replace swaps out whatever child is in fragmentMain, and nothing is added to the back
        // stack, so back navigation between child screens runs through events rather than the
        // fragment manager.
        childFragmentManager.inTransaction {
            replace(R.id.fragmentMain, currentFragment)
        }
    }

    // inline function for transaction
    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        beginTransaction().func().commit()
    }

    override fun onResume() {
        super.onResume()
        // Subscribed only while resumed; events posted while paused are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPress() {
        // Turns the back key into a BACK_PRESS event (HomeFragment maps it to HOME_BACK). This
        // class has no branch for it, so its own handler drops it.
        postEventBus(WizardFlowEvent.BACK_PRESS, null)
    }

    private fun postEventBus(eventType: Int, eventObject: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.setEvent(eventType)
        wizardFlowEvent.setObject(eventObject)
        EventBus.getDefault().post(wizardFlowEvent)
    }

    /**
     * Delivered on the main thread because every branch runs a fragment transaction or finishes
     * the activity. In the new-device path, HOME_ADD_NEW_DEVICE opens the AP-mode screen and its
     * YES opens search-and-connect. Success there stores the MAC and opens the name list, and
     * SELECT_DEVICE_NAME_NEXT stores the name and opens network setup. SETUP_NETWORK_OK stores the
     * SSID and password and opens camera setup, and SETUP_CAMERA_SUCCESSFUL_OK finishes the
     * activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddDeviceFlowEvent(wizardFlowEvent: WizardFlowEvent) {
        val event = wizardFlowEvent.getEvent()
        when (event) {

            WizardFlowEvent.HOME_ADD_NEW_DEVICE -> {
                newDevice = true
                switchOperateFragment(TurnOnDevice2ApModeFragment.newInstance())
            }
            WizardFlowEvent.HOME_SEARCH_EXIST_DEVICE -> {
                newDevice = false
                switchOperateFragment(TurnOnDeviceFragment.newInstance())
            }
            WizardFlowEvent.HOME_MANUAL_INPUT -> {
                manualInputFromLanSearch = false
                switchOperateFragment(ManualInputExistDeviceIdFragment.newInstance())
            }
            WizardFlowEvent.HOME_BACK -> activity.finish()

            // add new device case
            WizardFlowEvent.TURN_ON_DEVICE_NO, WizardFlowEvent.TURN_ON_DEVICE_2_AP_MODE_NO, WizardFlowEvent.SELECT_DEVICE_NAME_BACK -> switchOperateFragment(HowToLEDStatusFragment.newInstance())
            // Both branches reach this screen, so newDevice decides the exit: true returns to the
            // AP-mode screen and false goes home.
            WizardFlowEvent.HOW_TO_LED_STATUS_BACK, WizardFlowEvent.HOW_TO_LED_STATUS_OK -> {
                if (newDevice) {
                    switchOperateFragment(TurnOnDevice2ApModeFragment.newInstance())
                } else {
                    switchOperateFragment(HomeFragment.newInstance())
                }
            }
            WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_BACK, WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_CANCEL, WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_FAIL -> switchOperateFragment(TurnOnDevice2ApModeFragment.newInstance())
            WizardFlowEvent.SEARCH_AND_CONNECT_DEVICE_SUCCESSFUL -> {
                // The payload must be a non-null String holding the MAC address; any other object
                // makes the cast throw.
                wizardParameters.macAddress = wizardFlowEvent.getObject() as String
                switchOperateFragment(SelectDeviceNameFragment.newInstance())
            }
            // Turn on device
            WizardFlowEvent.TURN_ON_DEVICE_2_AP_MODE_YES -> switchOperateFragment(SearchAndConnectDeviceFragment.newInstance())

            // Search and Connect Device
            WizardFlowEvent.SETUP_NETWORK_BACK, WizardFlowEvent.SEARCH_SPECIFIED_DEVICE_SUCCESSFUL -> switchOperateFragment(SelectDeviceNameFragment.newInstance())

            // Select device Name
            WizardFlowEvent.SELECT_DEVICE_NAME_MANUAL_INPUT -> switchOperateFragment(ManualInputDeviceNameFragment.newInstance())
            WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_NEXT -> {
                wizardParameters.deviceName = wizardFlowEvent.getObject() as String
                if (newDevice) {
                    switchOperateFragment(SetupNetworkFragment.newInstance(wizardParameters))
                } else {
                    switchOperateFragment(SetupNetworkFragment.newInstance(wizardParameters))
                }
            }
            // Returns to the name list of the branch in use: the new-device list when newDevice is
            // true and the existing-device list otherwise.
            WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_BACK -> if (newDevice) {
                switchOperateFragment(SelectDeviceNameFragment.newInstance())
            } else {
                switchOperateFragment(SelectExistDeviceNameFragment.newInstance())
            }
            WizardFlowEvent.SELECT_DEVICE_NAME_NEXT -> {
                wizardParameters.deviceName = wizardFlowEvent.getObject() as String
                switchOperateFragment(SetupNetworkFragment.newInstance(wizardParameters))
            }

            // Setup Network
            WizardFlowEvent.SETUP_NETWORK_OK -> {
                // Here the payload is a WizardParameters rather than a String, and only its ssid
                // and password are copied, so the MAC, id and name gathered earlier are kept.
                wizardParameters.ssid = (wizardFlowEvent.getObject() as WizardParameters).ssid
                wizardParameters.password = (wizardFlowEvent.getObject() as WizardParameters).password
                switchOperateFragment(SetupCameraFragment.newInstance(wizardParameters))
            }

            // Setup Camera
            WizardFlowEvent.SETUP_CAMERA_SUCCESSFUL_OK -> activity.finish()
            // The failing event code itself is passed on, so one failure screen can tell which of
            // the five failures occurred.
            WizardFlowEvent.SETUP_CAMERA_FAIL_TO_FOUND_DID, WizardFlowEvent.SETUP_CAMERA_FAIL_TO_SEND_HTTP, WizardFlowEvent.SETUP_CAMERA_FAIL_TO_CONNECT_WIFI_AP, WizardFlowEvent.SETUP_CAMERA_FAIL_TO_CONNECT_DEVICE, WizardFlowEvent.SETUP_CAMERA_FAIL_EXISTED_DEVICE -> {
                Log.v("hsc", "SETUP_CAMERA_FAIL = " + event)
                switchOperateFragment(SetupCameraFailFragment.newInstance(event, wizardParameters))
            }
            WizardFlowEvent.SETUP_CAMERA_SUCCESSFUL, WizardFlowEvent.INPUT_DEVICE_PASSWORD_NEXT -> switchOperateFragment(SetupCameraSuccessfulFragment.newInstance())
            // Both choices restart at home. The flags and wizardParameters keep their values until
            // a later home choice or field update overwrites them.
            WizardFlowEvent.SETUP_CAMERA_FAIL_BACK, WizardFlowEvent.SETUP_CAMERA_FAIL_NEXT -> switchOperateFragment(HomeFragment.newInstance())

            // back from existing device mode
            WizardFlowEvent.SEARCH_EXIST_DEVICE_BACK, WizardFlowEvent.SEARCH_EXIST_DEVICE_CANCEL, WizardFlowEvent.SEARCH_EXIST_DEVICE_AGAIN -> {
                switchOperateFragment(TurnOnDeviceFragment.newInstance())
            }
            WizardFlowEvent.SELECT_EXIST_DEVICE_NAME_BACK -> {
                switchOperateFragment(SearchExistDeviceFragment.newInstance())
            }
            WizardFlowEvent.MANUAL_INPUT_EXIST_DEVICE_ID_BACK -> {
                if (manualInputFromLanSearch) {
                    switchOperateFragment(SearchExistDeviceFragment.newInstance())
                } else {
                    switchOperateFragment(HomeFragment.newInstance())
                }
            }
            // In the existing-device path, this opens the LAN search. Its NEXT stores the device
            // id and opens the existing-device name list, whose NEXT stores the name and opens
            // password entry with the parameters, and INPUT_DEVICE_PASSWORD_NEXT then reaches the
            // success screen.
            WizardFlowEvent.TURN_ON_DEVICE_YES -> {
                switchOperateFragment(SearchExistDeviceFragment.newInstance())
            }
            WizardFlowEvent.MANUAL_INPUT_DEVICE_ID_BACK -> {
                switchOperateFragment(HomeFragment.newInstance())
            }

            // methods for existing device mode
            WizardFlowEvent.TURN_ON_DEVICE_BACK, WizardFlowEvent.TURN_ON_DEVICE_2_AP_MODE_BACK -> {
                switchOperateFragment(HomeFragment.newInstance())
            }
            WizardFlowEvent.SEARCH_EXIST_DEVICE_NEXT, WizardFlowEvent.MANUAL_INPUT_EXIST_DEVICE_ID_NEXT -> {
                // The id arrives as a String from either the search result or manual entry, and
                // both continue to the same name list.
                wizardParameters.deviceId = wizardFlowEvent.getObject() as String
                switchOperateFragment(SelectExistDeviceNameFragment.newInstance())
            }
            WizardFlowEvent.MANUAL_INPUT_DEVICE_ID_NEXT -> {
                Log.v("hsc", "MANUAL_INPUT_DEVICE_ID_NEXT = " + wizardFlowEvent.getObject())
                switchOperateFragment(SelectDeviceNameFragment.newInstance())
            }
            WizardFlowEvent.SELECT_EXIST_DEVICE_NAME_MANUAL_INPUT -> {
                switchOperateFragment(ManualInputExistDeviceNameFragment.newInstance())
            }
            WizardFlowEvent.SEARCH_EXIST_DEVICE_MANUAL_INPUT -> {
                manualInputFromLanSearch = true
                switchOperateFragment(ManualInputExistDeviceIdFragment.newInstance())
            }
            WizardFlowEvent.SELECT_EXIST_DEVICE_NAME_NEXT -> {
                wizardParameters.deviceName = wizardFlowEvent.getObject() as String
                switchOperateFragment(InputDevicePasswordFragment.newInstance(wizardParameters))
            }
            WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_2_NEXT -> {
                wizardParameters.deviceName = wizardFlowEvent.getObject() as String
                switchOperateFragment(InputDevicePasswordFragment.newInstance(wizardParameters))
            }
            WizardFlowEvent.MANUAL_INPUT_DEVICE_NAME_2_BACK, WizardFlowEvent.INPUT_DEVICE_PASSWORD_BACK -> {
                switchOperateFragment(SelectExistDeviceNameFragment.newInstance())
            }

            // A failed or abandoned specified-device search returns home. Any code not listed
            // falls to the empty else below and is ignored, including the BACK_PRESS this class
            // posts itself.
            WizardFlowEvent.SEARCH_SPECIFIED_DEVICE_BACK, WizardFlowEvent.SEARCH_SPECIFIED_DEVICE_CANCEL, WizardFlowEvent.SEARCH_SPECIFIED_DEVICE_FAIL -> switchOperateFragment(HomeFragment.newInstance())
            else -> {

            }
        }
    }
}
