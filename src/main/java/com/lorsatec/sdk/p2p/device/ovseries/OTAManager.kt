/*
 * Runs a firmware over-the-air update for a P2PDev in three stages: checking for a newer version,
 * downloading the image and verifying it against an MD5 fetched separately, and uploading the
 * image to the device. The check can use a version file downloaded from a server or image and
 * version files already on disk. Device replies and connection events arrive through the two
 * listener interfaces and are forwarded as Messages to a handler on a private HandlerThread, which
 * drives the upload. Callers get results through OnCheckListener and OnOTAListener, and most
 * result codes schedule destroy(). The expected call order is checkServer or checkLocal, then
 * startDownload, then startUpgrade.
 */
package com.lorsatec.sdk.p2p.device.ovseries

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import com.lorsatec.sdk.general.DownloadFileAsyncTask

import com.lorsatec.sdk.general.VerifyMD5
import com.lorsatec.sdk.p2p.device.IAVListener
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.io.ControlType
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.HttpConnectionParams

/**
 * Construction starts the worker thread and registers with the device immediately, so device
 * events are handled from the moment the object exists until destroy() unregisters it.
 */
class OTAManager(context: Context, camera:P2PDev):IRecvIOCtrlListener,IAVListener {

    /**
     * Upload success is 0 and failures are negative, so returnResult destroys on any code below 1.
     * The check results NO_NEW_VERSION (2) and HAS_NEW_VERSION (3) sit above those codes, and
     * returnCheckResult keeps the session only for 3. DESTROY is a message code for the handler,
     * not a result.
     */
    companion object {
        const val TAG = "OTAManager"
        const val RESULT_DOWNLOAD_SUCCESSFUL = 1
        const val RESULT_UPLOAD_SUCCESSFUL = 0
        const val FAIL_NO_INITIALIZE = -1
        const val FAIL_MKDIR = -3
        const val FAIL_404 = -4
        const val FAIL_DOWNLOAD_IMAGE = -4
        const val FAIL_FIRMWARE_UPDATE = -5
        const val FAIL_UNKNOWN = -99
        const val NO_NEW_VERSION=2
        const val HAS_NEW_VERSION=3
        const val DESTROY=1001
    }
    internal var handlerThread: HandlerThread = HandlerThread("OTA_HandlerThread")
    private val context:Context = context
    private var handler:Handler?=null
    private var camera: P2PDev? = camera
    private var imageFileAsyncTask: GetImageFileAsyncTask? = null
    /**
     * FwsendIndex is both the count of chunks sent successfully and the chunk index passed to the
     * device. FwRespIndex counts chunk acknowledgements and is only logged. Neither is reset in
     * this class.
     */
    private var FwsendIndex: Int = 0
    private var FwRespIndex: Int = 0
    private var onOTAListener: OnOTAListener? = null
    private var onCheckListener: OnCheckListener? = null

    init {
        initHandlerLooper()
        registerP2PDev()
    }
    private fun initHandlerLooper(){
        Log.d(TAG,"initHandlerLooper, isAlive="+handlerThread.isAlive+" isInterrupted="+handlerThread.isInterrupted+" isDaemon="+handlerThread.isDaemon)
        // getLooper() at the next step waits until the started thread has prepared its looper, so
        // the handler is always bound to a running looper.
        if (!handlerThread.isAlive) {
            handlerThread.start();
        }
        handler = object:Handler(handlerThread.looper){
            override fun handleMessage(msg: Message) {
                // msg.what carries codeInfo from both updateAVInfo and onRecvIOCtrlData, so IO
                // control replies and connection events share one switch.
                when (msg.what) {
                    // device is ready to receive the firmware file
                    ControlType.UPLOAD_FILE_START_RESP -> {
                        Log.d(TAG, "HandlerThread" + handlerThread.threadId + " name=" + handlerThread.name + ", cmd = UPLOAD_FILE_START_RESP")
                        // The upload begins only when the device answers the UPLOAD_FILE_START_REQ
                        // sent by sendFirmwareFileInfo. The whole file is sent on this handler
                        // thread, so chunk acknowledgements queue up and are counted only after
                        // sending ends.
                        if(this@OTAManager.camera != null) sendFirmwareFile(this@OTAManager.camera!!.firmwareFilePath)
                        else returnResult(FAIL_NO_INITIALIZE)
                    }
                    // acknowledgement of one transferred chunk
                    ControlType.UPLOAD_FILE_TRANSFER_RESP -> {
                        FwRespIndex++
                        Log.d(TAG, "HandlerThread" + handlerThread.threadId + ", cmd =UPLOAD_FILE_TRANSFER_RESP(" + FwRespIndex + "/" + FwsendIndex)
                    }
                    // result of the firmware upgrade
                    ControlType.UPLOAD_START_FW_UPGRADE_RESP -> {
                        var data: ByteArray? = null
                        if (msg.data != null) data = msg.data.getByteArray("data")
                        // The first payload byte decides the outcome: 1 maps to
                        // RESULT_UPLOAD_SUCCESSFUL (0) and anything else maps to
                        // FAIL_FIRMWARE_UPDATE. Both values are below 1, so either one schedules
                        // destroy().
                        val result = data!![0]
                        returnResult(if(result.toInt()==1) RESULT_UPLOAD_SUCCESSFUL  else FAIL_FIRMWARE_UPDATE)
                        Log.d(TAG, "HandlerThread" + handlerThread.threadId + ", cmd = UPLOAD_START_FW_UPGRADE_RESP(send FirmwareFile success) result = " + result)
                    }
                    DESTROY -> destroy()
                    // session closed
                    P2PDev.CONN_INFO_SESSION_CLOSED ->{
                        destroy()
                        Log.d(TAG, "HandlerThread" + handlerThread.threadId + ", cmd = CONN_INFO_SESSION_CLOSED")
                    }

                }
            }
        }
    }

    //    uploadOTA
    private fun sendFirmwareFile(firmwareFileName: String) {
        var file: File
        Log.d(TAG, "sendFirmwareFile name = $firmwareFileName")
        var fileInputStream: FileInputStream? = null
        try {
            file = File(firmwareFileName)
            fileInputStream = FileInputStream(file)
            // The file goes out in 1004-byte chunks. For a 2500-byte file the chunks are 1004,
            // 1004 and 492 bytes, and the reported progress is 40, 80 and 100 percent.
            val buf = ByteArray(1004)
            // The total is taken from available() before any read and is the divisor for every
            // percentage.
            val total: Int = fileInputStream.available()
            var len = fileInputStream.read(buf, 0, 1004)
            var sendByte: Int = 0
            var ret = 0
            while (len > 0) {
                // A negative return stops the loop, and FwsendIndex advances only after a chunk is
                // accepted.
                ret = camera!!.sendFirmwareFile(FwsendIndex, buf, len, 200)
                if (ret < 0) {
                    Log.e(TAG, "sendFirmwareFile ret = $ret")
                    break
                } else {
                    FwsendIndex++
                }
                sendByte += len
                val percent = sendByte * 100 / total
                // The next chunk is read before progress is reported, so the success flag can see
                // end of file. It is true only for the last chunk, once all bytes are sent, read
                // returns -1 and the last send succeeded.
                len = fileInputStream.read(buf, 0, 1004)
                uploadProgressUpdate(percent, sendByte >= total && len < 0 && ret >= 0)
            }
            if (ret < 0) {
                returnResult(FAIL_FIRMWARE_UPDATE)
            } else {
                Log.d(TAG, "sendFirmwareFile send $sendByte/$total buffer=$len ret=$ret")
                // For isDdv devices the code waits 2 seconds and then explicitly requests the
                // upgrade. For other devices no upgrade request is sent from here.
                if(camera!!.isDdv) {
                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    camera!!.sendIOCtrl_outer(ControlType.UPLOAD_START_FW_UPGRADE_REQ, null, 0)
                }
            }
        } catch (e: Exception) {
            // An exception here is only printed, and no result reaches the listener from this
            // method.
            e.printStackTrace()
        } finally {
            fileInputStream?.close()
        }
    }
    private fun registerP2PDev(){
        if(camera!=null) {
            camera!!.regAVListener(this)
            camera!!.regRecvIOCtrlListener(this)
        }

    }
    /**
     * Listeners are cleared first so no callback fires after teardown. destroy() is reached from
     * the delayed runnables in the result helpers, from DESTROY or session-closed messages, or by
     * a direct call.
     */
    fun destroy(){
        Log.v(TAG,"destroy, handlerThread threadId = "+handlerThread.threadId)
        onOTAListener=null
        onCheckListener=null
        unRegisterP2PDev()
        stopDownload()
        handlerThread.quit()
        handlerThread.interrupt()
    }
    private fun unRegisterP2PDev(){
        if(camera!=null){
            camera!!.unregAVListener(this)
            camera!!.unregRecvIOCtrlListener(this)
        }
    }
    /**
     * check if have the new version and Get version file from server
     */
    fun checkServer(listener: OnCheckListener) {
        onCheckListener =listener
        if(camera!=null){
            val folder = File(camera!!.firmwareFolderPath)
            if (!folder.exists())
                try {
                    folder.mkdirs()
                } catch (e: SecurityException) {
                    returnCheckResult(OTAManager.FAIL_MKDIR)
                }
            val versionFilePath=camera!!.firmwareVersionFilePath
            val file = File(versionFilePath)
            // The old version file is removed so that the comparison in onPostExecute only sees a
            // freshly downloaded file.
            if(file.exists()) file.delete()
            val getVFAsync = GetVesionFileAsyncTask(context, versionFilePath)
            Log.v(OTAManager.TAG, "the version url = " + camera!!.firmwareVersionFileUrl)
            getVFAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camera!!.firmwareVersionFileUrl)
        }else returnCheckResult(OTAManager.FAIL_NO_INITIALIZE)
    }

    private fun downloadProgressUpdate(progress:Int){
        if(onOTAListener!=null) onOTAListener!!.onDownloadProgressUpdate(progress)
    }

    private fun uploadProgressUpdate(progress:Int, isUploadSuccess:Boolean){
        if(onOTAListener!=null) onOTAListener!!.onUploadProgressUpdate(progress,isUploadSuccess)

    }
    /**
     * The listener is called first, and teardown follows 500 ms later on the handler thread for
     * every code below 3. For example, NO_NEW_VERSION (2) ends the session, while HAS_NEW_VERSION
     * (3) keeps it alive for startDownload.
     */
    private fun returnCheckResult(result:Int,versionCode:String=""){
        if(onCheckListener!=null) onCheckListener!!.onCheckResult(result,versionCode)
        if(result<3) {
            handler!!.postDelayed(object: Runnable {
                override fun run() {
                    destroy()
                }
            },500)
        }
    }
    /**
     * Codes below 1 schedule destroy(), which covers upload success (0) and every failure.
     * RESULT_DOWNLOAD_SUCCESSFUL (1) keeps the session so that startUpgrade can follow.
     */
    private fun returnResult(result:Int){
        if(onOTAListener!=null) onOTAListener!!.onResult(result)
        if(result<1) {
            handler!!.postDelayed(object: Runnable {
                override fun run() {
                    destroy()
                }
            },500)
        }
    }

    /**
     * check if have the new version in local
     */
    fun checkLocal(listener: OnCheckListener) {
        onCheckListener =listener
        if(camera!=null){
            val imageFile=File(camera!!.firmwareFilePath)
            val versionFile =File(camera!!.firmwareVersionFilePath)
            Log.v(OTAManager.TAG,"imageFile = "+imageFile.exists())
            Log.v(OTAManager.TAG,"versionFile = "+versionFile.exists())
            Log.v(OTAManager.TAG,"isFileVersionGreater = "+camera!!.isFileVersionGreater(versionFile))
            if(imageFile.exists()&&versionFile.exists()&&camera!!.isFileVersionGreater(versionFile)) {
                returnCheckResult(OTAManager.HAS_NEW_VERSION)
                return
            }
            if(imageFile.exists()) imageFile.delete()
            if(versionFile.exists()) versionFile.delete()
            returnCheckResult(OTAManager.NO_NEW_VERSION)
            return
        }
        returnCheckResult(OTAManager.FAIL_NO_INITIALIZE)
    }

    fun startDownload(listener: OnOTAListener){
        onOTAListener=listener
        if(camera!=null){
            // Both the MD5 URL and the image URL are derived from the version file on disk, so a
            // version file from checkServer must already exist.
            val md5File = camera!!.getFirmwareMD5FileUrl(File(camera!!.firmwareVersionFilePath))
            Log.v(OTAManager.TAG,"startDownload, md5File = "+md5File)
            imageFileAsyncTask= GetImageFileAsyncTask(context,camera!!.firmwareFilePath,md5File)
            imageFileAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camera!!.getFirmwareFileUrl(File(camera!!.firmwareVersionFilePath)))
        }else returnResult(OTAManager.FAIL_NO_INITIALIZE)
    }
    private fun stopDownload() {
        imageFileAsyncTask?.stop()
    }
    /**
     * Only sends the start request. The chunked upload and the upgrade result then continue in the
     * handler when UPLOAD_FILE_START_RESP arrives.
     */
    fun startUpgrade(listener: OnOTAListener){
        onOTAListener=listener
        if (camera!=null) {
            sendFirmwareFileInfo(camera!!.firmwareFilePath)
        } else returnResult(OTAManager.FAIL_NO_INITIALIZE)
    }
    //     uploadOTA start
    private fun sendFirmwareFileInfo(firmwareFileName:String) {
        var file: File
        var fileInputStream: FileInputStream
        try {
            file = File(firmwareFileName)
            fileInputStream = FileInputStream(file)
            val total = fileInputStream.available()
            // The 36-byte payload holds the name "FW.BIN" as UTF-8 at offset 0, zero-padded
            // through byte 31, followed by the file size as 4 little-endian bytes at offset 32.
            val data = ByteArray(36)
            val socketFileName = "FW.BIN".toByteArray(Charset.forName("UTF-8"))
            System.arraycopy(socketFileName, 0, data, 0, socketFileName.size)
            val length = longToUnsignedLongByteArray_Little(total.toLong())
            System.arraycopy(length, 0, data, 32, length.size)
            camera!!.sendIOCtrl_outer(ControlType.UPLOAD_FILE_START_REQ, data, data.size)
            fileInputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            returnResult(OTAManager.FAIL_FIRMWARE_UPDATE)
        }
    }

    /**
     * get the image file from server
     */
    inner class GetImageFileAsyncTask(context: Context, private val fileName:String, md5File: String): DownloadFileAsyncTask(context,fileName) {
        var md5FileUrl:String=md5File
        @Volatile var imageMD5: String? = null
        @Volatile private var mResult: Int = -1
        @Volatile private var downloadDone = false
        @Volatile private var md5Done = false
        private var reported = false
        init {
            setTrustAllHosts(false)
        }
        override fun onPreExecute() {
            super.onPreExecute()
            val getImageMD5Thread = Thread(Runnable {
                val client = DefaultHttpClient()
                val request = HttpGet(md5FileUrl)
                var statusCode: Int
                try {
                    val httpParams = client.params
                    // The MD5 request uses 5-second timeouts for connecting and for reading.
                    val timeoutConnection = 5000
                    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection)
                    val timeoutSocket = 5000
                    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket)
                    val response = client.execute(request)
                    statusCode = response.statusLine.statusCode
                    if (statusCode == 200) {
                        val entity = response.entity
                        val `is` = entity.content
                        val inputStreamReader = InputStreamReader(`is`)
                        val reader = BufferedReader(inputStreamReader)
                        // The first 32 characters of the first response line are taken as the hex
                        // digest. A non-200 status leaves imageMD5 null, which
                        // checkGetImageFileStatus treats as a failed download.
                        imageMD5 = reader.readLine().subSequence(0, 32).toString()
                    }
                    Log.v(TAG, "GetImageFile onPreExecute statusCode = $statusCode imageMD5 = ${imageMD5!!} mResult=$mResult")
                } catch (e: Exception) {
                } finally {
                    client.connectionManager.shutdown()
                    // md5Done is set in finally, so a failed or thrown MD5 request still lets the
                    // status check run.
                    md5Done = true
                    if (downloadDone) checkGetImageFileStatus()
                }
            })
            getImageMD5Thread.start()
        }
        override fun onProgressUpdate(vararg progress: Int?) {
            super.onProgressUpdate(*progress)
            downloadProgressUpdate(progress[0]!!)
        }
        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            // A result of 0 means the download succeeded. Any other value reports
            // FAIL_DOWNLOAD_IMAGE without checking the MD5.
            mResult = result!!
            downloadDone = true
            Log.v(OTAManager.TAG,"GetImageFile onPostExecute result = "+mResult+" md5 = "+imageMD5)
            if(md5Done) checkGetImageFileStatus()
        }

        /**
         * The method is synchronized because it can be entered from both the MD5 thread and the
         * AsyncTask's main-thread callback.
         */
        @Synchronized
        fun checkGetImageFileStatus() {
            if (reported) return
            reported = true
            if (mResult == 0) {
                val imageFile=File(fileName)
                if (imageMD5 != null && VerifyMD5.checkMD5(imageMD5, imageFile)) returnResult(OTAManager.RESULT_DOWNLOAD_SUCCESSFUL)
                else returnResult(OTAManager.FAIL_DOWNLOAD_IMAGE)
            } else {
                returnResult(OTAManager.FAIL_DOWNLOAD_IMAGE)
            }
        }

        override fun stop() {
            super.stop()
        }
    }
    /**
     * get the version file from server
     */
    private inner class GetVesionFileAsyncTask(
        context: Context,
        private val fileName: String
    ): DownloadFileAsyncTask(context, fileName) {
        /**
         * A result of 0 leads to the version comparison, with the version code passed only
         * alongside HAS_NEW_VERSION. A result of 404 maps to FAIL_404, and any other value maps to
         * FAIL_UNKNOWN.
         */
        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            val file=File(fileName)
            Log.v(OTAManager.TAG,"onPostExecute result = "+result!!)
            if (result == 0) {
                if (file.exists()&&camera!!.isFileVersionGreater(file)){
                    returnCheckResult(OTAManager.HAS_NEW_VERSION,camera!!.getVersionCodeFromFile(file))
                }else returnCheckResult(OTAManager.NO_NEW_VERSION)
            }else if(result == 404) returnCheckResult(OTAManager.FAIL_404)
            else  returnCheckResult(OTAManager.FAIL_UNKNOWN)
        }

        init {
            setTrustAllHosts(false)
        }
    }
    /*IAVListener start*/
    override fun updateAVInfo(codeInfo: Int, o: Any?, errCode: Int, intValue: Int) {
        // Hands the event to the handler thread. arg1 and arg2 are filled but handleMessage reads
        // only msg.what.
        val msg = handler!!.obtainMessage()
        msg.what = codeInfo
        msg.arg1 = errCode
        msg.arg2 = intValue
        msg.obj = o
        handler!!.sendMessage(msg)
    }
    override fun updateAVInfo2(codeInfo: Int, o: Any?, errCode: Int, intValue: Int) {
    }
    override fun updateVFrame(bmp: Bitmap?, o: Any?) {
    }
    /*IAVListener end*/

    /*IRecvIOCtrlListener start*/
    override fun onRecvIOCtrlData(codeInfo: Int, o: Any?, data: ByteArray?) {
        // The payload travels in a Bundle under the key "data", which the
        // UPLOAD_START_FW_UPGRADE_RESP case reads back.
        val msg = handler!!.obtainMessage()
        msg.what = codeInfo
        msg.obj=o
        if(data!=null){
            val bundle= Bundle()
            bundle.putByteArray("data",data)
            msg.data=bundle
        }
        handler!!.sendMessage(msg)
    }
    /*IRecvIOCtrlListener end*/

    // low 4 bytes of the value, little endian
    private fun longToUnsignedLongByteArray_Little(value: Long): ByteArray {
        // For example, 2500 (0x09C4) becomes the bytes C4 09 00 00. Bits above the low 32 are
        // dropped.
        return byteArrayOf(value.toInt().toByte(), (value ushr 8).toInt().toByte(), (value ushr 16).toInt().toByte(), (value ushr 24).toInt().toByte())
    }

    /**
     * onUploadProgressUpdate is called once per sent chunk, and its success flag is true only on
     * the final chunk of a complete send.
     */
    interface OnOTAListener {
        fun onResult(status:Int)
        fun onDownloadProgressUpdate(progress:Int)
        fun onUploadProgressUpdate(progress:Int, success:Boolean)
    }
    interface OnCheckListener{
        fun onCheckResult(status:Int, versionCode:String)
    }
}
