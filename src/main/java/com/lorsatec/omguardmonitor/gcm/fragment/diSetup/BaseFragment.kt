/*
 * Hosts a door-input setup flow that swaps child screens in one container and relays between those
 * screens and a P2P device over EventBus. Screens post DISetupEvent requests, and the background
 * subscriber turns them into device commands. Device replies arrive through onCommandRecieved, go
 * through a main-thread Handler, and are re-posted as *_RESP events carrying the reply object. The
 * main-thread subscriber maps navigation events to the next child fragment. Both subscribers share
 * the last door-chime info, rfIndex and unlockIndex, and newInstance must set p2pIndex before
 * onCreateView looks up the device.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.P2PListener
import com.lorsatec.sdk.p2p.device.io.OptexDeleteDIDevice
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo
import com.lorsatec.sdk.p2p.device.io.OptexRfPairing
import com.lorsatec.sdk.p2p.device.io.OptexSetDIName

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BaseFragment : KeyEventHandledFragment(), P2PListener {
    /**
     * Stays null when p2pIndex is negative; the fetch and pairing requests check for it, and
     * listener registration in onResume/onPause is skipped.
     */
    private var p2pDevice: P2PDev? = null
    /**
     * Last door-chime info reply, null until the first fetch response is handled; the chime-tone,
     * unlock-setting, delete-cancel and name-edit paths read its tracks, names, indices and
     * durations.
     */
    private var optexDoorChimeInfo: OptexDoorChimeInfo? = null
    /**
     * Device index targeted by setOptexDIName, taken either from a pairing-success event or from
     * the entry chosen for name editing; -1 until one of those happens.
     */
    var rfIndex = -1
    /**
     * Unlock input chosen on the select-unlock screen; -1 means no unlock input. The local val in
     * the fetch-reply branch shadows this field, so that reply leaves it unchanged.
     */
    var unlockIndex = -1
    private var currentFragment: Fragment? = null

    // Turns device command responses into setup events on the main thread
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                P2PDev.COMMAND_RESP_FETCH_OPTEX_DOOR_CHIME_INFO -> {
                    optexDoorChimeInfo = msg.obj as OptexDoorChimeInfo
                    // Reconciles the manager's stored unlock index with the fresh info through
                    // checkUnlockIndex, and the next line writes the result back so the stored
                    // value follows the device's current list.
                    val unlockIndex = optexDoorChimeInfo!!.checkUnlockIndex(P2PDevManager.getInstance(activity).queryDoorChimeUnlockIndex(p2pDevice!!))
                    P2PDevManager.getInstance(activity).setDoorChimeUnlockIndex(p2pDevice!!, unlockIndex)
                    // The same reply is posted under two codes: the list screen's event also
                    // carries the unlock index in object2, while the edit screen's carries only
                    // the info.
                    postEventBus(DISetupEvent.DI_LIST_FETCH_DI_LIST_RESP, optexDoorChimeInfo, unlockIndex)
                    postEventBus(DISetupEvent.EDIT_DI_FETCH_DI_LIST_RESP, optexDoorChimeInfo)
                    Log.v("hsc", "DI List resp, unlock index=$unlockIndex")
                }
                P2PDev.COMMAND_RESP_START_OPTEX_DI_PAIRING -> {
                    Log.v("hsc", "DI pairing resp")
                    postEventBus(DISetupEvent.DI_PAIRING_START_PAIRING_RESP, msg.obj as OptexRfPairing)
                }
                P2PDev.COMMAND_RESP_SET_OPTEX_DI_NAME -> {
                    Log.v("hsc", "DI set name resp")
                    // One name reply is posted under both codes because the same device command
                    // serves the manual-input and name-edit screens.
                    postEventBus(DISetupEvent.MANUAL_INPUT_DI_NAME_SET_DI_NAME_RESP, msg.obj as OptexSetDIName)
                    postEventBus(DISetupEvent.DI_NAME_EDIT_SET_DI_NAME_RESP, msg.obj as OptexSetDIName)
                }
                P2PDev.COMMAND_RESP_DELETE_OPTEX_DI_DEVICE -> {
                    Log.v("hsc", "DI delete resp")
                    postEventBus(DISetupEvent.EDIT_DI_DELETE_DI_RESP, msg.obj as OptexDeleteDIDevice)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_base, container, false)

        // The device lookup runs each time the view is created, using the companion's p2pIndex.
        setupParameters()
        setupViewComponents(v)

        return v
    }

    private fun setupParameters() {
        if (p2pIndex >= 0) {
            p2pDevice = P2PDevManager.getInstance(activity).getDevice(p2pIndex)
        }
    }

    private fun setupViewComponents(v: View?) {
        setupFragment()
    }

    private fun setupFragment() {
        // The first screen shown is always the DI list.
        switchOperateFragment(DIListFragment.newInstance())
    }

    private fun switchOperateFragment(fragment: Fragment) {
        // This compares references, and every caller passes a newly created instance, so the check
        // only skips a repeat of the very same object.
        if (fragment == currentFragment) {
            Log.v("hsc", "same fragment")
            return
        }
        currentFragment = fragment
        // Replace keeps a single child screen in R.id.fragmentMain at a time.
        childFragmentManager.inTransaction {
            this.replace(R.id.fragmentMain, currentFragment)
        }
    }

    /**
     * Runs the lambda on a new transaction and commits the transaction the lambda returns; replace
     * returns the same transaction.
     */
    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        beginTransaction().func().commit()
    }

    override fun onResume() {
        super.onResume()
        // Between onPause and the next onResume, neither subscriber receives events, and device
        // replies are not delivered here because the listener is removed.
        EventBus.getDefault().register(this)
        if (null != p2pDevice) {
            p2pDevice!!.addP2PListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        if (null != p2pDevice) {
            p2pDevice!!.removeP2PListener(this)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Back is forwarded as an event; neither subscriber in this class has a case for BACK_PRESS.
     */
    override fun onBackPress() {
        postEventBus(DISetupEvent.BACK_PRESS, null)
    }

    /**
     * Builds a new event for each post and leaves object2 unset.
     */
    private fun postEventBus(event: Int, obj: Any?) {
        val e = DISetupEvent()
        e.event = event
        e.`object` = obj
        EventBus.getDefault().post(e)
    }

    /**
     * Also fills object2; only the list-fetch reply uses it, to carry the unlock index.
     */
    private fun postEventBus(event: Int, obj: Any?, obj2: Any?) {
        val e = DISetupEvent()
        e.event = event
        e.`object` = obj
        e.object2 = obj2
        EventBus.getDefault().post(e)
    }

    // Device requests, sent off the main thread
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDISteupEvent(e: DISetupEvent) {
        // Both subscribers receive every DISetupEvent, so events without a case here, such as
        // navigation events, pass through without effect.
        when (e.event) {
            DISetupEvent.DI_LIST_FETCH_DI_LIST, DISetupEvent.EDIT_DI_FETCH_DI_LIST -> if (null != p2pDevice) {
                Log.v("hsc", "fetchOptexDoorChimeInfo")
                p2pDevice!!.fetchOptexDoorChimeInfo()
            }
            DISetupEvent.DI_PAIRING_START_PAIRING -> {
                if (null != p2pDevice) {
                    Log.v("hsc", "startOptexDIPairing")
                    p2pDevice!!.startOptexDIPairing()
                }
            }
            DISetupEvent.DI_SELECT_SET_DI_NAME, DISetupEvent.MANUAL_INPUT_DI_NAME_SET_DI_NAME, DISetupEvent.DI_NAME_EDIT_SET_DI_NAME -> {
                Log.v("hsc", "setOptexDIName")
                // e.object must be the new name string.
                p2pDevice!!.setOptexDIName(rfIndex, e.`object` as String)
            }
            DISetupEvent.EDIT_DI_DELETE_DI -> if (null != optexDoorChimeInfo) {
                // e.object is a list position; getDoorChimeIndex converts it to the device index
                // that the delete command takes.
                p2pDevice!!.deleteOptexDIDevice(optexDoorChimeInfo!!.getDoorChimeIndex(e.`object` as Int))
            }
            // Test plays the chosen tone and stays on the screen. Cancel resends the tracks value
            // from the last fetched info, and OK sends the chosen tone; both then post
            // CHIME_TONE_BACK, which the UI subscriber turns into a return to the list.
            DISetupEvent.CHIME_TONE_TEST -> p2pDevice!!.setOptexDoorChimeRingtone(e.`object` as Int)
            DISetupEvent.CHIME_TONE_CANCEL -> {
                p2pDevice!!.setOptexDoorChimeRingtone(optexDoorChimeInfo!!.tracks)
                postEventBus(DISetupEvent.CHIME_TONE_BACK, null)
            }
            DISetupEvent.CHIME_TONE_OK -> {
                p2pDevice!!.setOptexDoorChimeRingtone(e.`object` as Int)
                postEventBus(DISetupEvent.CHIME_TONE_BACK, null)
            }
            DISetupEvent.UNLOCK_DURATION_TIME_OK -> {
                // OK sends the chosen duration for unlockIndex and stores that index with the
                // manager. Cancel resends the duration from the last fetched info, which undoes a
                // tested value, and then goes back to the unlock selection.
                p2pDevice!!.setOptexDIRelayTime(unlockIndex, e.`object` as Int)
                P2PDevManager.getInstance(activity).setDoorChimeUnlockIndex(p2pDevice!!, unlockIndex)
                postEventBus(DISetupEvent.UNLOCK_DURATION_TIME_BACK_HOME, null)
            }
            DISetupEvent.UNLOCK_DURATION_TIME_CANCEL -> {
                p2pDevice!!.setOptexDIRelayTime(unlockIndex, optexDoorChimeInfo!!.getDoorChimeDuration(unlockIndex))
                postEventBus(DISetupEvent.UNLOCK_DURATION_TIME_BACK, null)
            }
            DISetupEvent.UNLOCK_DURATION_TIME_TEST -> p2pDevice!!.setOptexDIRelayTime(unlockIndex, e.`object` as Int)
        }
    }

    // Screen navigation for the setup flow
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDISteupEventUI(e: DISetupEvent) {
        Log.v("hsc", "onDISteupEventUI = " + e.event)
        when (e.event) {
            // Back from the list closes the whole host activity.
            DISetupEvent.DI_LIST_BACK -> activity.finish()
            DISetupEvent.DI_LIST_FETCH_NEW_DI -> switchOperateFragment(SelectDSFragment.newInstance())
            DISetupEvent.DI_LIST_EDIT_DI -> switchOperateFragment(EditDIFragment.newInstance())
            // The tone screen starts from the device's current tracks value.
            DISetupEvent.DI_LIST_CHIME_TONE -> switchOperateFragment(ChimeToneSelectFragment.newInstance(optexDoorChimeInfo!!.tracks))
            DISetupEvent.DI_LIST_UNLOCK_SETTING -> switchOperateFragment(SelectUnlockDIFragment.newInstance(P2PDevManager.getInstance(activity).queryDoorChimeUnlockIndex(p2pDevice!!), optexDoorChimeInfo!!))
            DISetupEvent.SELECT_DS_BACK -> switchOperateFragment(DIListFragment.newInstance())
            DISetupEvent.SELECT_DS_NEXT -> switchOperateFragment(DIPairingFragment.newInstance())
            DISetupEvent.DI_PAIRING_SUCCESSFUL -> {
                // The success event carries the new device's rf index, which the later name step
                // uses.
                rfIndex = e.`object` as Int
                switchOperateFragment(DIPairingSuccessfulFragment.newInstance())
            }
            DISetupEvent.DI_PAIRING_FAIL -> switchOperateFragment(DIPairingFailFragment.newInstance(e.`object` as Int))
            DISetupEvent.DI_PAIRING_SUCCESSFUL_NEXT -> switchOperateFragment(DISelectDeviceNameFragment.newInstance())
            DISetupEvent.DI_SELECT_NAME_BACK -> switchOperateFragment(DIPairingSuccessfulFragment.newInstance())
            DISetupEvent.EDIT_DI_DELETE_DI_OK -> switchOperateFragment(DIDeletingFragment.newInstance())
            DISetupEvent.EDIT_DI_EDIT_DI_NAME -> {
                // e.object is a list position. rfIndex gets the device index for the coming
                // setOptexDIName, and the edit screen is pre-filled with the name at that
                // position.
                rfIndex = optexDoorChimeInfo!!.getDoorChimeIndex(e.`object` as Int)
                val fragment = DINameEditFragment.newInstance()
                switchOperateFragment(fragment.setDiName(optexDoorChimeInfo!!.getDoorChimeName(e.`object` as Int)))
            }
            DISetupEvent.SELECT_UNLOCK_DI_CANCEL -> switchOperateFragment(DIListFragment.newInstance())
            DISetupEvent.SELECT_UNLOCK_DI_OK -> {
                // If object is -1, the value is stored at once, the list is shown and the handler
                // returns without a duration screen. If object is 2, the duration screen opens
                // starting from getDoorChimeDuration(2).
                unlockIndex = e.`object` as Int
                if (unlockIndex == -1) {
                    P2PDevManager.getInstance(activity).setDoorChimeUnlockIndex(p2pDevice!!, unlockIndex)
                    switchOperateFragment(DIListFragment.newInstance())
                    return
                }
                switchOperateFragment(UnlockDurationTimeSelectFragment.newInstance(optexDoorChimeInfo!!.getDoorChimeDuration(unlockIndex)))
            }
            DISetupEvent.DI_PAIRING_BACK -> switchOperateFragment(SelectDSFragment.newInstance())
            DISetupEvent.MANUAL_INPUT_DI_NAME_BACK -> switchOperateFragment(DISelectDeviceNameFragment.newInstance())
            DISetupEvent.MANUAL_INPUT_DI_NAME_NEXT -> switchOperateFragment(AddDISuccessfulFragment.newInstance())
            DISetupEvent.DI_NAME_EDIT_BACK, DISetupEvent.DI_NAME_EDIT_SAVE -> switchOperateFragment(EditDIFragment.newInstance())
            DISetupEvent.ADD_DI_SUCCESSFUL_DI_LIST -> switchOperateFragment(DIListFragment.newInstance())
            DISetupEvent.DI_DELETING_OK -> switchOperateFragment(DIDeletingSuccessfulFragment.newInstance())
            DISetupEvent.DI_DELETING_SUCCESSFUL_OK -> switchOperateFragment(EditDIFragment.newInstance())
            DISetupEvent.EDIT_DI_BACK -> switchOperateFragment(DIListFragment.newInstance())
            DISetupEvent.CHIME_TONE_BACK -> switchOperateFragment(DIListFragment.newInstance())
            // Reopens the selection with the index just picked, not the one stored in the manager.
            DISetupEvent.UNLOCK_DURATION_TIME_BACK -> switchOperateFragment(SelectUnlockDIFragment.newInstance(unlockIndex, optexDoorChimeInfo!!))
            DISetupEvent.UNLOCK_DURATION_TIME_BACK_HOME -> switchOperateFragment(DIListFragment.newInstance())
            DISetupEvent.DI_SELECT_NAME_NEXT -> switchOperateFragment(AddDISuccessfulFragment.newInstance())
            DISetupEvent.DI_SELECT_NAME_CUSTOM -> switchOperateFragment(ManualInputDINameFragment.newInstance())
            DISetupEvent.DI_PAIRING_FAIL_BACK -> switchOperateFragment(SelectDSFragment.newInstance())
            DISetupEvent.DI_PAIRING_FAIL_DI_LIST -> switchOperateFragment(DIListFragment.newInstance())
        }
    }

    /**
     * Called by the device, and the Handler moves reply handling onto the looper it was built on.
     * Only commandCode and data are forwarded; obj is dropped.
     */
    override fun onCommandRecieved(id: Long, commandCode: Int, data: Any?, obj: Any?) {
        val msg = handler.obtainMessage()
        msg.what = commandCode
        msg.obj = data
        handler.sendMessage(msg)
    }

    /**
     * Status updates are ignored.
     */
    override fun onStatusUpdated(id: Long, status: Int, data: Any?, obj: Any?) {}

    companion object {

        /**
         * Held in the companion, so it is shared by all instances and holds the value from the
         * latest newInstance call; -1 leaves p2pDevice null.
         */
        var p2pIndex = -1

        /**
         * Stores the index before constructing, and no arguments bundle is used.
         */
        fun newInstance(p2pIndex: Int): BaseFragment {
            this.p2pIndex = p2pIndex
            return BaseFragment()
        }
    }
}
