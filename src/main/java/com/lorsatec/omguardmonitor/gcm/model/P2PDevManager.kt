/*
 * Keeps one process-wide registry of P2P camera devices, mirrored in a "TabCameras" database
 * table, and passes the devices' connection and command callbacks to registered UI listeners.
 * getInstance initialises the P2PDev library once, loads the saved devices from the database, and
 * refreshes the network flag on every call. Devices invoke the SDK listener methods from their own
 * threads; those calls become Messages handled on a private HandlerThread. The handler matches
 * each message's device to list positions by DID and calls each P2PEventListener. Adding,
 * deleting, editing and reordering devices update both the in-memory list and the table, and
 * pairing changes are broadcast as intents.
 */
package com.lorsatec.omguardmonitor.gcm.model

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.sdk.cloud.web.DIDStatus
import com.lorsatec.sdk.cloud.web.JswOmgWebController
import com.lorsatec.sdk.cloud.web.OnGetDIDStatusListener
import com.lorsatec.sdk.database.DatabaseHelper
import com.lorsatec.sdk.general.NetworkInformation
import com.lorsatec.sdk.p2p.device.IAVListener
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.P2PListener
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result

import java.util.Collections
import java.util.LinkedList
import java.util.regex.Pattern

/**
 * Implements the SDK callback interfaces so that each registered P2PDev reports to this single
 * instance instead of to each screen.
 */
class P2PDevManager private constructor() : IRecvIOCtrlListener, IAVListener, P2PListener {

    /**
     * The looper thread that runs every device callback, so listeners are called on it and not on
     * the main thread.
     */
    private val handlerThread = HandlerThread("HandlerThread")
    private var handler: Handler? = null

    /**
     * Listeners in registration order; registerListener keeps the entries unique.
     */
    private val p2pEventListener = LinkedList<P2PEventListener>()

    companion object {
        const val RESULT_SUCCESSFUL = 0
        const val RESULT_FAIL_EXISTED_DEVICE_ID = -1

        // The context is replaced on every call, so later database and broadcast calls use the
        // most recently passed context. Library setup and loading from the database happen only on
        // the first call, guarded by Single.initialized.
        fun getInstance(mContext: Context): P2PDevManager {
            Single.context = mContext
            if (!Single.initialized) {
                Single.initialized = true
                P2PDev.initAll()
                P2PDev.setRootFolder(mContext.getString(R.string.app_name))
                loadDeviceFromDB()
            }

            val netWorkState = NetworkInformation.isNetworkAvailable(mContext)
            P2PDev.setNetworkAvailable(netWorkState)
            return Single.instance
        }

        // Column indexes are fixed: 0 is the row id, 1 the name, 2 the encoded DID, 5 the encoded
        // password and 7 the model. Stored strings are decoded before use. An exception stops the
        // loop, but devices already added stay in the list, and the cursor is still closed.
        private fun loadDeviceFromDB() {
            val db = DatabaseHelper(Single.context)
            if (db.count > 0) {
                var c: Cursor? = null
                try {
                    c = db.loadAll()
                    // Declared outside the loop, so it keeps its value across rows and is replaced
                    // only when column 7 holds a string.
                    var modelInDB: String? = null
                    while (c!!.moveToNext()) {
                        val itemDID = DatabaseHelper.decodeString(c.getString(2))

                        val device = P2PDev().apply{

                            _id = c.getLong(0)
                            cam_name = c.getString(1)
                            dev_id1 = itemDID
                            view_pwd = DatabaseHelper.decodeString(c.getString(5))
                            if (c.getType(7) == Cursor.FIELD_TYPE_STRING) {
                                modelInDB = c.getString(7)
                            }
                        }
                        Log.v("hsc", "$itemDID device model from DB = $modelInDB")
                        with(device) {
                            modelOfDevInfo = modelInDB
                            // Rebuilds the device UID from the restored DID and password. Loaded
                            // devices then register all three listener types with the singleton.
                            assembleUID()
                            regRecvIOCtrlListener(Single.instance)
                            regAVListener(Single.instance)
                            addP2PListener(Single.instance)
                        }
                        Single.deviceList.add(device)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    c?.close()
                }
            }
            db.close()
        }

        // Returns 0 when opening or counting the table throws.
        private fun queryDeviceCountFromDb(): Int {
            var count = 0
            try {
                val db = DatabaseHelper(Single.context)
                count = db.count
                db.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return count
        }

        // The pattern is 4+1+6+1+5 = 17 characters and the length must also be 17, so find can
        // only succeed on a full match. For example, "ABCD-123456-EFGHI" passes, while
        // "ABCD-12345-EFGHIJ" fails on the digit count.
        fun checkDidPattern(deviceId: String): Boolean {
            if (deviceId.length == 17) {
                //XXXX-XXXXXX-XXXXX
                val pattern = "[a-zA-Z]{4}-[0-9]{6}-[a-zA-Z]{5}"
                val p = Pattern.compile(pattern)
                val m = p.matcher(deviceId)
                if (m.find()) {
                    return true
                }
            }
            return false
        }

        // The view starts disabled and is re-evaluated only after an edit, so text already in the
        // field does not enable it until it changes.
        fun getDidWatcher(editText: EditText, view: View): TextWatcher {
            view.isEnabled = false
            return object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    view.isEnabled = checkDidPattern(editText.text.toString())
                }
            }
        }


        // Enables the view whenever the field is non-empty. Nothing checks the length beyond that.
        fun getCameraNameWatcher(editText: EditText, view: View): TextWatcher {
            view.isEnabled = false
            return object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                           count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    view.isEnabled = s!!.isNotEmpty()
                }
            }
        }

        // The confirm view needs both a non-empty password and a non-empty WiFi info label. The
        // tips view is shown only while the password is empty.
        fun getWiFiPasswordWatcher(editText: EditText, view: View, wifiInfo: TextView, tips: TextView): TextWatcher {
            view.isEnabled = false
            return object : TextWatcher {

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                           count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    view.run{
                        isEnabled = s!!.isNotEmpty() && wifiInfo.length() > 0
                    }
                    tips.run{
                        visibility = if(s!!.isEmpty()){
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                }
            }
        }

    }

    init {
        initHandlerLooper()
    }

    /**
     * HandlerThread.start throws if the thread has already started, so this can run only once per
     * instance, which the init block does.
     */
    fun initHandlerLooper() {
        handlerThread.start()
        handler = object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                val obj = msg.obj
                // Every message posted to this handler must carry its P2PDev in obj, because the
                // cast runs before the switch on msg.what.
                val cam = obj as P2PDev
                when (msg.what) {
                    // connection state changes
                    P2PDev.CONN_INFO_CONNECTING, P2PDev.CONN_INFO_CONNECT_WRONG_DID, P2PDev.CONN_INFO_CONNECT_WRONG_PWD, P2PDev.CONN_INFO_CONNECT_FAIL, P2PDev.CONN_INFO_SESSION_CLOSED, P2PDev.CONN_INFO_CONNECTED -> notifyOnStateChange(cam, msg)
                    // Code 6 first saves the model and MAC to the database and then notifies the
                    // listeners, so a listener that reads the table sees the new values.
                    6 -> {
                        updateDevieInfoToDb(cam)
                        notifyOnCommandRecieved(cam, msg)
                    }
                    P2PDev.OM_GET_ONE_PIC_FROM_STREAM -> notifyOnCommandRecieved(cam, msg)
                    P2PDev.OM_GET_ONE_PIC_TIMEOUT -> {
                        Log.v("hsc", "OM_GET_ONE_PIC_TIMEOUT")
                    }
                }
            }
        }

    }

    /**
     * Needs deviceInfo because the MAC is stored in the wakeup_pattern column, which
     * getDeviceMacAddr reads back later. Database failures are only logged.
     */
    private fun updateDevieInfoToDb(camera: P2PDev?) {
        if (camera == null || camera.deviceInfo == null) {
            return
        }

        val c = ContentValues()
        c.put("reserv1", camera.modelOfDevInfo)
        c.put("system_type_num", camera.param.model)
        c.put("wakeup_pattern", camera.deviceInfo.lowerMac)

        try {
            DatabaseHelper.update(Single.context, "TabCameras", c, camera._id.toInt())
        } catch (e: Exception) {
            Log.d("hsc", "updateDevieInfoToDb Exception: " + e.message)
        }

    }

    /**
     * Stores only intercom_amp. The row is found by the device's _id, so _id must match the row
     * the device was inserted as.
     */
    private fun updateIntercomAmpToDb(camera: P2PDev?) {
        if (camera == null) {
            return
        }

        val c = ContentValues()
        c.put("intercom_amp", camera.intercomAmp)
        try {
            DatabaseHelper.update(Single.context, "TabCameras", c, camera._id.toInt())
        } catch (e: Exception) {
            Log.d("hsc", "updateIntercomAmpToDb Exception: " + e.message)
        }

    }

    /**
     * Opens a fresh helper for each call and returns whatever queryWakeupPattern finds for the
     * DID, which may be null.
     */
    fun getDeviceMacAddr(did: String): String? {
        var macAddr: String? = null

        val db = DatabaseHelper(Single.context)
        macAddr = db.queryWakeupPattern(did)
        db.close()
        return macAddr
    }

    /**
     * Writes the full row, including model, MAC, intercom amplification and unlock index, unlike
     * addCameraToList. sortDatabase uses it to rebuild rows. The returned row id is narrowed from
     * Long to Int.
     */
    @Throws(Exception::class)
    private fun addCameraToDatabase(mCamera: P2PDev): Int {
        val c = ContentValues()
        c.put("cam_name", mCamera.cam_name)
        c.put("dev_id1", DatabaseHelper.encodeString(mCamera.dev_id1))
        c.put("view_pwd", DatabaseHelper.encodeString(mCamera.view_pwd))
        c.put("reserv1", mCamera.modelOfDevInfo)
        c.put("system_type_num", mCamera.param.model)
        if (mCamera.deviceInfo != null) {
            c.put("wakeup_pattern", mCamera.deviceInfo.lowerMac)
        }
        c.put("intercom_amp", mCamera.intercomAmp)
        c.put("door_chime_unlock_index", mCamera.unlockIndex)

        val id = DatabaseHelper.insert(Single.context, "TabCameras", c)
        Log.v("P2PDevManager", "addCameraToDatabase, id = $id cam_name=${mCamera.cam_name} did=${mCamera.dev_id1}")
        return id.toInt()
    }

    /**
     * Runs on the SDK's thread and only copies the callback arguments into a Message. The handling
     * happens later on handlerThread.
     */
    override fun updateAVInfo(codeInfo: Int, o: Any?, errCode: Int, extInfo: Int) {
        Log.v("hsc", "updateAVInfo")
        val msg = handler!!.obtainMessage()
        msg.run {
            what = codeInfo
            arg1 = errCode
            arg2 = extInfo
            obj = o
        }
        handler!!.sendMessage(msg)
    }

    override fun updateVFrame(bmp: Bitmap?, o: Any?) {

    }

    /**
     * Same message mapping as updateAVInfo. Both callbacks go through the same switch on msg.what.
     */
    override fun updateAVInfo2(codeInfo: Int, o: Any?, errCode: Int, extInfo: Int) {
        Log.v("hsc", "updateAVInfo2")
        val msg = handler!!.obtainMessage()
        msg.run {
            what = codeInfo
            arg1 = errCode
            arg2 = extInfo
            obj = o
        }
        handler!!.sendMessage(msg)
    }

    /**
     * Attaches the raw payload under the "data" bundle key only when it is non-null, so handlers
     * must allow for a message with no bundle data.
     */
    override fun onRecvIOCtrlData(codeInfo: Int, o: Any?, data: ByteArray?) {
        Log.v("hsc", "onRecvIOCtrlData")
        val msg = handler!!.obtainMessage()
        msg.what = codeInfo
        msg.obj = o
        if (data != null) {
            val bundle = Bundle()
            bundle.putByteArray("data", data)
            msg.data = bundle
        }
        handler!!.sendMessage(msg)
    }

    /**
     * Only logged. State changes reach the listeners through the AV and IOCtrl callbacks instead.
     */
    override fun onStatusUpdated(id: Long, status: Int, data: Any?, obj: Any?) {
        Log.v("hsc", "onStateChange")
    }

    override fun onCommandRecieved(id: Long, commandCode: Int, data: Any?, obj: Any?) {
        Log.v("hsc", "onCommandRecieved")
    }

    /**
     * deviceId is force-unwrapped inside the log message, so a null ID throws before anything is
     * added. For a duplicate ID, newP2PDev returns null and appendP2PDev turns that into
     * RESULT_FAIL_EXISTED_DEVICE_ID.
     */
    fun addDevice(deviceName: String?, deviceId: String?, deviceSecurityCode: String?): Int {
        Log.v("hsc", "addDevice,name=$deviceName did=$deviceId deviceSecurityCode*** " +
                "exist=${isDeviceIdExisted(deviceId!!)} count=${getDevicesCount()} index=${getDeviceIndex(deviceId)}")
        return appendP2PDev(newP2PDev(deviceName, deviceId, deviceSecurityCode))
    }

    /**
     * On success it returns the new database row id, not RESULT_SUCCESSFUL. Both a null device and
     * a DID already in the list (matched without regard to case) give -1.
     */
    fun appendP2PDev(p2pDev: P2PDev?): Int {
        if (p2pDev != null) {
            val did = p2pDev.dev_id1
            if (!isDeviceIdExisted(did)) {
                return addCameraToList(p2pDev)
            }
        }
        return RESULT_FAIL_EXISTED_DEVICE_ID
    }

    /**
     * The insert comes first so the device has its row id before joining the list. Only the name,
     * DID, password and an empty model are stored here. The pair broadcast is sent last.
     */
    private fun addCameraToList(mCamera: P2PDev): Int {
        val c = ContentValues()
        c.put("cam_name", mCamera.cam_name)
        c.put("dev_id1", DatabaseHelper.encodeString(mCamera.dev_id1))
        c.put("view_pwd", DatabaseHelper.encodeString(mCamera.view_pwd))
        c.put("reserv1", "")

        val insertId = DatabaseHelper.insert(Single.context, "TabCameras", c)
        Log.v("hsc", "addCameraToList, db id = $insertId did=${mCamera.dev_id1} name=" + mCamera.cam_name)
        mCamera._id = insertId
        mCamera.regRecvIOCtrlListener(Single.instance)
        mCamera.regAVListener(Single.instance)
        Single.deviceList.add(mCamera)
        pairDpToMQTT(mCamera.dev_id1)
        return insertId.toInt()
    }

    /**
     * Returns null for a DID already registered. The UID is assembled from the name, DID and
     * password set just above.
     */
    fun newP2PDev(deviceName: String?, deviceId: String?, deviceSecurityCode: String?): P2PDev? {
        if (isDeviceIdExisted(deviceId!!)) {
            return null
        }
        return P2PDev().apply {
            cam_name = deviceName
            dev_id1 = deviceId
            view_pwd = deviceSecurityCode
            assembleUID()
        }
    }

    private fun pairDpToMQTT(did: String) {
        sendIntentToMQTT("pair", did)
    }

    private fun unPairDpToMQTT(did: String) {
        sendIntentToMQTT("unpair", did)
    }

    private fun clearAllDpToMQTT(did: String) {
        sendIntentToMQTT("clearAll", did)
    }

    /**
     * Every pairing change is sent as the same broadcast action, told apart by the msgType extra,
     * with the DID as a second extra. It needs Single.context to be set by getInstance.
     */
    private fun sendIntentToMQTT(msgType: String, did: String) {
        val broadcastIntent = Intent("com.astralink.home.broadcast.mqtt.VDP")
        broadcastIntent.run {
            putExtra("msgType", msgType)
            putExtra("DID", did)
        }
        Single.context!!.sendBroadcast(broadcastIntent)
        Log.v("hsc", "sendIntentToMQTT, msg type = $msgType did=$did")
    }

    /**
     * DIDs are compared without regard to case, so "abcd-…" and "ABCD-…" count as the same device.
     */
    private fun isDeviceIdExisted(deviceId: String): Boolean {
        return Single.deviceList.any {
            it.dev_id1.equals(deviceId, true)
        }
    }

    fun getDevicesCount(): Int {
        return Single.deviceList.size
    }

    fun getDevice(index: Int): P2PDev {
        return Single.deviceList[index]
    }

    /**
     * Returns the first position whose DID matches without regard to case, or -1 when none does.
     */
    fun getDeviceIndex(did: String): Int {
        val count = Single.deviceList.size
        for (i in 0 until count) {
            if (did.equals(getDevice(i).dev_id1, true)) {
                return i
            }
        }
        return -1
    }

    /**
     * Duplicates are checked with equals, so registering the same listener twice has no effect.
     */
    fun registerListener(listener: P2PEventListener) {
        if (!p2pEventListener.contains(listener)) p2pEventListener.addLast(listener)
    }

    /**
     * Runs on handlerThread. For every list position whose DID matches the device's, each listener
     * receives that position and the connection code from msg.what.
     */
    private fun notifyOnStateChange(camera: P2PDev, msg: Message) {
        val count = getDevicesCount()
        val did = camera.dev_id1
        for (i in 0 until count) {
            if (did.equals(getDevice(i).dev_id1, true)) {
                p2pEventListener.forEach { item ->
                    item.onStateChange(i, msg.what)
                }
            }
        }
    }

    /**
     * Passes msg.obj, which is the P2PDev itself, along with the position and command code.
     */
    private fun notifyOnCommandRecieved(camera: P2PDev, msg: Message) {
        val count = getDevicesCount()
        val did = camera.dev_id1
        for (i in 0 until count) {
            if (did.equals(getDevice(i).dev_id1, true)) {
                p2pEventListener.forEach { item ->
                    item.onCommandRecieved(i, msg.what, msg.obj)
                }
            }
        }
    }

    /**
     * Scans from the end and removes only the last entry that is the identical object.
     */
    fun unregisterListener(listener: P2PEventListener) {
        if (!p2pEventListener.isEmpty()) {
            for (i in p2pEventListener.size - 1 downTo 0) {
                if (p2pEventListener[i] === listener) {
                    p2pEventListener.removeAt(i)
                    break
                }
            }
        }
    }

    /**
     * After the list swap the _id values are exchanged back, so each position keeps its old row
     * id. For example, device X at position 0 with id 1 and device Y at position 1 with id 2 end
     * up as Y holding id 1 at position 0 and X holding id 2 at position 1.
     */
    @Throws(Exception::class)
    fun swapDevice(fromPosition: Int, toPosition: Int) {
        //Swap in DB
        DatabaseHelper.swap(Single.context, getDevice(fromPosition)._id.toInt(), getDevice(toPosition)._id.toInt())
        //Swap in list
        Collections.swap(Single.deviceList, fromPosition, toPosition)
        val id = getDevice(fromPosition)._id
        getDevice(fromPosition)._id = getDevice(toPosition)._id
        getDevice(toPosition)._id = id
    }

    /**
     * Reorders only the in-memory list. The table order changes only when sortDatabase rewrites
     * it.
     */
    fun moveDevice(fromPosition: Int, toPosition: Int) {
        val target = Single.deviceList[fromPosition]
        val isSuccess = Single.deviceList.remove(target)
        if (isSuccess) {
            Single.deviceList.add(toPosition, target)
        }
    }

    /**
     * Deletes every row, then reinserts the devices in list order. New row ids are copied into
     * _id. An exception part way stops the loop, and the deleted rows are not restored.
     */
    fun sortDatabase() {
        try {
            DatabaseHelper.deleteAll(Single.context)
            Log.d("P2PDevManager", "delete all, device list size=" + Single.deviceList.size)
            for (camera in Single.deviceList) {
                camera._id = addCameraToDatabase(camera).toLong()
            }
        } catch (e: Exception) {
            Log.e("P2PDevManager", "sortCameraToDb, Exception=$e")
        }
    }

    /**
     * Listener removal runs before the try block, so it still takes effect when the database
     * delete throws and the device stays in the list. The connection is stopped and the unpair
     * broadcast sent only after the device leaves the list.
     */
    fun deleteDevice(index: Int, deleteAllSaveFiles: Boolean) {
        val camera = getDevice(index)
        camera.unregAllAVListener()
        camera.unregAllRecvIOCtrlListener()

        try {
            DatabaseHelper.delete(Single.context, camera._id.toInt())
            if (deleteAllSaveFiles) {
                camera.deleteAllSavedFiles()
            }
            Single.deviceList.removeAt(index)
            camera.stopConn(true)
            unPairDpToMQTT(camera.dev_id1)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An unknown DID gives -1, which fails the range check, so nothing is deleted.
     */
    fun deleteDevice(deviceId: String) {
        val index = getDeviceIndex(deviceId)
        if (index in 0 until this.getDevicesCount()) {
            deleteDevice(index, false)
        }
    }

    /**
     * Reads the stored index by DID and also caches it on the device.
     */
    fun queryDoorChimeUnlockIndex(device: P2PDev): Int {
        var unlockIndex: Int
        val db = DatabaseHelper(Single.context)
        unlockIndex = db.queryDoorChimeUnlockIndex(device.dev_id1)
        db.close()
        device.unlockIndex = unlockIndex
        return unlockIndex
    }

    /**
     * The in-memory value is set first and kept even when the database update throws, which is
     * only logged.
     */
    fun setDoorChimeUnlockIndex(device: P2PDev, unlockIndex: Int) {
        device.unlockIndex = unlockIndex
        val c = ContentValues()
        c.put("door_chime_unlock_index", unlockIndex)
        try {
            DatabaseHelper.update(Single.context, "TabCameras", c, device._id.toInt())
        } catch (e: Exception) {
            Log.d("hsc", "Exception: " + e.message)
        }
    }

    /**
     * Does not check whether the new DID is already in the list. Rebuilding the UID happens before
     * the row is rewritten.
     */
    fun updateDevice(index: Int , deviceName: String, deviceId: String, deviceSecurityCode: String) {
        getDevice(index).apply {
            cam_name = deviceName
            dev_id1 = deviceId
            view_pwd = deviceSecurityCode
            assembleUID()
            updateDatabase(this)
        }
    }

    /**
     * Updates only the name, DID and password, encoded the same way as on insert. Other columns
     * keep their values.
     */
    fun updateDatabase(device: P2PDev) {
        val c = ContentValues()
        c.put("cam_name", device.cam_name)
        c.put("dev_id1", DatabaseHelper.encodeString(device.dev_id1))
        c.put("view_pwd", DatabaseHelper.encodeString(device.view_pwd))
        try {
            DatabaseHelper.update(Single.context, "TabCameras", c, device._id.toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Only updates the library's network-available flag. Devices and listeners are left as they
     * are.
     */
    fun refresh() {
        val netWorkState = NetworkInformation.isNetworkAvailable(Single.context!!)
        P2PDev.setNetworkAvailable(netWorkState)
    }

    fun updateCloudBindindInfo(position: Int) {
        updateCloudBindindInfo(getDevice(position))
    }

    /**
     * The request is asynchronous, so the flag changes later on the listener's thread. A code of
     * -1 sets unbound, 0 or above sets bound, and anything below -1 leaves the flag unchanged. For
     * example, code 0 gives true and code -2 does nothing.
     */
    private fun updateCloudBindindInfo(p2pDev: P2PDev) {
        with(Single.context!!) {
            JswOmgWebController.getWebController(this, getString(R.string.config_cloud_server_domain)).run{
                did = p2pDev.dev_id1
                getDIDStatus(object : OnGetDIDStatusListener {
                    override fun onResponse(code: Int, didStatus: DIDStatus?) {
                        if (code >= -1) {
                            // -1 means the DID is not bound
                            val isIdBinded = !(code == -1)
                            Log.v("JswMain", "DID BIND = " + isIdBinded)
                            p2pDev.setCloudBinded(isIdBinded)
                        }
                    }
                })
            }
        }
    }

    /**
     * Keeps only LAN search results whose DID is not registered yet and matches the DID pattern,
     * in search order.
     */
    fun filterExistDid(result : LinkedList<SearchLAN_Result>): MutableList<SearchLAN_Result> {
        val list = LinkedList<SearchLAN_Result>()
        for (searchResult in result) {
            val did = searchResult.devId
            if (!isDeviceIdExisted(did)) {
                if (P2PDevManager.checkDidPattern(did)) {
                    list.add(searchResult)
                }
            }
        }
        return list
    }

    /**
     * Stops the connection only for devices that report battery support. Mains-powered devices
     * stay connected.
     */
    fun enterPowerSavingMode() {
        Single.deviceList.forEach {
            if(it.isBatterySupported) it.stopConn(true)
        }
    }

    /**
     * Positions are indexes into the device list at the moment of notification, so they can change
     * after a move, swap or delete.
     */
    interface P2PEventListener {
        fun onStateChange(position: Int, state: Int)

        fun onCommandRecieved(position: Int, commandCode: Int, obj: Any?)
    }

    /**
     * Holds the shared singleton state. The instance is created when this companion first loads,
     * which happens on the first access in getInstance.
     */
    private class Single {

        companion object {
            val instance = P2PDevManager()
            var deviceList: LinkedList<P2PDev> = LinkedList()
            var initialized = false
            var context: Context? = null
        }
    }

}
