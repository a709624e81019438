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

/**
 * Hosts the wizard steps in R.id.fragmentMain and maps each WizardFlowEvent code to the next step.
 * Codes not listed in the when fall through and are ignored.
 */
class BaseFragment : KeyEventHandledFragment() {
    companion object {
        /**
         * This is companion state, so it is shared by every instance for the life of the process.
         * Codes 1 and 2 set it, and codes 15, 16 and 35 choose their next step from it.
         */
        var newDevice = false
        /**
         * Code 81 sets this and code 3 clears it. Code 100 reads it to decide whether to return to
         * the LAN search or to the home screen.
         */
        var manualInputFromLanSearch = false

        fun newInstance(): BaseFragment {
            return BaseFragment()
        }
    }

    private var currentFragment: Fragment? = null
    /**
     * Collects the MAC address, device ID, name, SSID and password across steps. It lives only as
     * long as this fragment instance.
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
        // android.app.Fragment equality is identity. Because every caller passes a fresh
        // newInstance(), a new step of the same class still replaces the old one.
        if (nextFragment == currentFragment) {
            Log.v("hsc", "same fragment");
            return;
        }

        currentFragment = nextFragment
        // No back stack entry is added, so the system back key never pops a child step. Back is
        // routed through onBackPress as event -1 instead.
        childFragmentManager.inTransaction {
            replace(R.id.fragmentMain, currentFragment)
        }
    }

    // inline function for transaction
    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        // commit() schedules the transaction and throws IllegalStateException after the host state
        // is saved. The bus is registered only between onResume and onPause, which keeps
        // event-driven switches inside that window.
        beginTransaction().func().commit()
    }

    override fun onResume() {
        super.onResume()
        // Events are posted without sticky delivery, so any event posted while this fragment is
        // paused never reaches it.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPress() {
        // HomeFragment answers -1 by posting 0, which finishes the activity. This handler ignores
        // -1 itself.
        postEventBus(-1, null)
    }

    private fun postEventBus(eventType: Int, eventObject: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.setEvent(eventType)
        wizardFlowEvent.setObject(eventObject)
        EventBus.getDefault().post(wizardFlowEvent)
    }

    /**
     * MAIN delivery is needed because fragment transactions must run on the UI thread.
     * HomeFragment posts 0 from a BACKGROUND subscriber.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddDeviceFlowEvent(wizardFlowEvent: WizardFlowEvent) {
        val event = wizardFlowEvent.getEvent()
        when (event) {

            1 -> {
                newDevice = true
                switchOperateFragment(TurnOnDevice2ApModeFragment.newInstance())
            }
            2 -> {
                newDevice = false
                switchOperateFragment(TurnOnDeviceFragment.newInstance())
            }
            3 -> {
                manualInputFromLanSearch = false
                switchOperateFragment(ManualInputExistDeviceIdFragment.newInstance())
            }
            // Code 0 closes the whole wizard, not just the current step.
            0 -> activity.finish()

            // add new device case
            9, 12, 30 -> switchOperateFragment(HowToLEDStatusFragment.newInstance())
            15, 16 -> {
                if (newDevice) {
                    switchOperateFragment(TurnOnDevice2ApModeFragment.newInstance())
                } else {
                    switchOperateFragment(HomeFragment.newInstance())
                }
            }
            20, 21, 23 -> switchOperateFragment(TurnOnDevice2ApModeFragment.newInstance())
            22 -> {
                // The payload must be a non-null String. Anything else makes the cast throw.
                wizardParameters.macAddress = wizardFlowEvent.getObject() as String
                switchOperateFragment(SelectDeviceNameFragment.newInstance())
            }
            // Turn on device
            11 -> switchOperateFragment(SearchAndConnectDeviceFragment.newInstance())

            // Search and Connect Device
            40, 77 -> switchOperateFragment(SelectDeviceNameFragment.newInstance())

            // Select device Name
            32 -> switchOperateFragment(ManualInputDeviceNameFragment.newInstance())
            36 -> {
                wizardParameters.deviceName = wizardFlowEvent.getObject() as String
                if (newDevice) {
                    switchOperateFragment(SetupNetworkFragment.newInstance(wizardParameters))
                } else {
                    switchOperateFragment(SetupNetworkFragment.newInstance(wizardParameters))
                }
            }
            35 -> if (newDevice) {
                switchOperateFragment(SelectDeviceNameFragment.newInstance())
            } else {
                switchOperateFragment(SelectExistDeviceNameFragment.newInstance())
            }
            31 -> {
                wizardParameters.deviceName = wizardFlowEvent.getObject() as String
                switchOperateFragment(SetupNetworkFragment.newInstance(wizardParameters))
            }

            // Setup Network
            41 -> {
                // The payload is a WizardParameters, but only its ssid and password are copied.
                // The MAC address, device ID and name collected earlier are kept.
                wizardParameters.ssid = (wizardFlowEvent.getObject() as WizardParameters).ssid
                wizardParameters.password = (wizardFlowEvent.getObject() as WizardParameters).password
                switchOperateFragment(SetupCameraFragment.newInstance(wizardParameters))
            }

            // Setup Camera
            61 -> activity.finish()
            51, 52, 53, 55, 56 -> {
                Log.v("hsc", "SETUP_CAMERA_FAIL = " + event)
                // The failing code (51 to 56, without 54) is passed on so the failure screen can
                // tell the causes apart.
                switchOperateFragment(SetupCameraFailFragment.newInstance(event, wizardParameters))
            }
            54, 96 -> switchOperateFragment(SetupCameraSuccessfulFragment.newInstance())
            65, 66 -> switchOperateFragment(HomeFragment.newInstance())

            // back from existing device mode
            80, 83, 84 -> {
                switchOperateFragment(TurnOnDeviceFragment.newInstance())
            }
            85 -> {
                switchOperateFragment(SearchExistDeviceFragment.newInstance())
            }
            100 -> {
                if (manualInputFromLanSearch) {
                    switchOperateFragment(SearchExistDeviceFragment.newInstance())
                } else {
                    switchOperateFragment(HomeFragment.newInstance())
                }
            }
            8 -> {
                switchOperateFragment(SearchExistDeviceFragment.newInstance())
            }
            70 -> {
                switchOperateFragment(HomeFragment.newInstance())
            }

            // methods for existing device mode
            7, 10 -> {
                switchOperateFragment(HomeFragment.newInstance())
            }
            82, 101 -> {
                // Codes 82 and 101 both carry the device ID as a String.
                wizardParameters.deviceId = wizardFlowEvent.getObject() as String
                switchOperateFragment(SelectExistDeviceNameFragment.newInstance())
            }
            71 -> {
                Log.v("hsc", "MANUAL_INPUT_DEVICE_ID_NEXT = " + wizardFlowEvent.getObject())
                switchOperateFragment(SelectDeviceNameFragment.newInstance())
            }
            87 -> {
                switchOperateFragment(ManualInputExistDeviceNameFragment.newInstance())
            }
            81 -> {
                manualInputFromLanSearch = true
                switchOperateFragment(ManualInputExistDeviceIdFragment.newInstance())
            }
            86 -> {
                wizardParameters.deviceName = wizardFlowEvent.getObject() as String
                switchOperateFragment(InputDevicePasswordFragment.newInstance(wizardParameters))
            }
            91 -> {
                wizardParameters.deviceName = wizardFlowEvent.getObject() as String
                switchOperateFragment(InputDevicePasswordFragment.newInstance(wizardParameters))
            }
            90, 95 -> {
                switchOperateFragment(SelectExistDeviceNameFragment.newInstance())
            }

            75, 76, 78 -> switchOperateFragment(HomeFragment.newInstance())
            else -> {

            }
        }
    }
}
