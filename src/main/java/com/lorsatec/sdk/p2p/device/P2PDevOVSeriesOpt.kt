/*
 * Runs one device family's side of a peer-to-peer camera session on top of a shared P2PDev: it
 * answers the password challenge, parses incoming control responses into device state and listener
 * callbacks, and builds outgoing stream, event, door-lock and door-chime requests. After login
 * succeeds, it sends an app link request, pauses briefly, and then asks for device info and
 * network extended info. Every device response enters myDoIOCtrl and is forwarded through
 * updateRecvIOCtrl or notifyOnCommandRecieved. Video and audio start and stop requests are also
 * posted to a private HandlerThread, which runs a retry timer until the matching volatile response
 * flag shows an answer. Event lists are fetched one hour at a time, walking backward from the end
 * time, and entries are collected in one buffer until the start hour is reached or the buffer
 * passes 1200 bytes.
 */
package com.lorsatec.sdk.p2p.device

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock
import android.util.Log

import com.decoder.util.AESCodec
import com.lorsatec.sdk.general.CountDownTimer
import com.lorsatec.sdk.p2p.device.auth.AuthType
import com.lorsatec.sdk.p2p.device.extend.AVIOCtrlHead
import com.lorsatec.sdk.p2p.device.extend.Ex_AuthHead
import com.lorsatec.sdk.p2p.device.extend.Ex_DayTime_t
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLAVStream
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLNetworkExtendInfo
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecord
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorCamDeviceInfoResp
import com.lorsatec.sdk.p2p.device.io.ControlType
import com.lorsatec.sdk.p2p.device.io.DeviceInfo
import com.lorsatec.sdk.p2p.device.io.EventList
import com.lorsatec.sdk.p2p.device.io.OptexDeleteDIDevice
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo
import com.lorsatec.sdk.p2p.device.io.OptexExtPowerStatus
import com.lorsatec.sdk.p2p.device.io.OptexOpenDILock
import com.lorsatec.sdk.p2p.device.io.OptexRfPairing
import com.lorsatec.sdk.p2p.device.io.OptexSetDCTrack
import com.lorsatec.sdk.p2p.device.io.OptexSetDIName
import com.lorsatec.sdk.p2p.device.io.OptexSetDIRelayTime

import java.util.Arrays
import java.util.Calendar
import java.util.TimeZone

/**
 * Each instance owns its own handler thread and per-request state, so one instance serves one
 * P2PDev.
 */
class P2PDevOVSeriesOpt(p2pDev: P2PDev) : P2PDevBaseOpt(p2pDev) {
    /**
     * Set to 1 by openDoorLock1 and to 2 by openDoorLock2. It is read when the admin password
     * response arrives, to pick both the door command and the message id reported.
     */
    private var openDoorLockIndex = 0
    /**
     * When true, the next SET_ADMIN_PASSWORD_RESP is handled as a password check before opening a
     * door rather than as a password change. The response handler clears it again.
     */
    private var verifyAdminPasswordForDoorOpen = false
    /**
     * Bound to handlerThread's looper in initHandlerLooper during construction, so it is non-null
     * once the constructor returns. All four retry timers are created and cancelled from messages
     * on this handler.
     */
    protected var handler: Handler? = null
    private var downloadedEventChannel = 0
    private var downloadedEventUtcTime = 0L
    private var downloadedEventType = 0
    private var downloadedEventPhotoNumber = 0
    private var downloadedEventFrameCount = 0
    /**
     * A timer is null when no retry is running for that request. Every path that cancels or
     * finishes a timer also sets the field back to null, so the next request can create a fresh
     * timer.
     */
    protected var videoStartRetryTimer: CountDownTimer? = null
    protected var videoStopRetryTimer: CountDownTimer? = null
    protected var audioStartRetryTimer: CountDownTimer? = null
    protected var audioStopRetryTimer: CountDownTimer? = null
    /**
     * Value of SystemClock.uptimeMillis() at the last stopVideo call. It is used to hold the
     * one-second gap before the next video start and before a picture request.
     */
    protected var lastVideoStopTime = 0L
    /**
     * Bounds of the requested event window in epoch milliseconds, both inclusive. The end bound
     * moves back by one hour for each further device request.
     */
    private var eventlistStartTime = 0L
    private var eventlistEndTime = 0L
    /**
     * Collects LIST_EVENT_RESP data across responses. It holds a 12-byte header followed by
     * 12-byte entries, and it is emptied again each time a result is delivered.
     */
    private var eventlistData = byteArrayOf()

    @Volatile
    protected var videoStartResp = false
    @Volatile
    protected var videoStopResp = false
    @Volatile
    protected var audioStartResp = false
    @Volatile
    protected var audioStopResp = false

    /**
     * Uptime in milliseconds at which the app was last seen in the foreground.
     */
    private var backgroundStartTime = SystemClock.uptimeMillis()

    /**
     * While the app is in the foreground, the timestamp is refreshed on every check. In the
     * background, once the elapsed time reaches disconnectTimeInSec seconds, the timestamp is
     * reset and the connection is stopped. For example, with 30 seconds the stop fires on the
     * first check at 30000 ms or more after the last foreground check.
     */
    override fun myDoConnectBeforeCheck() {
        if (p2pDev!!.isAppOnForeground()) {
            backgroundStartTime = SystemClock.uptimeMillis()
        } else {
            val diff = Math.abs(SystemClock.uptimeMillis() - backgroundStartTime)
            if (diff >= p2pDev!!.disconnectTimeInSec * 1000) {
                backgroundStartTime = SystemClock.uptimeMillis()
                // stopConn runs on a new thread so this check returns at once instead of waiting
                // for the disconnect.
                val runnable = Runnable { p2pDev!!.stopConn(true) }
                Thread(runnable).start()
            }
        }
    }

    /**
     * Starts login; the device's challenge comes back through myDoAuth.
     */
    override fun myDoConnectAfterConnected() {
        p2pDev!!.sendAuthRequest_outer()
    }

    /**
     * Handles the three auth steps. The AES helper is called with a 128 key-size argument and the
     * view password bytes as the key, and the challenge or session key bytes start at offset 16,
     * after the 16-byte header.
     */
    override fun myDoAuth(handleSession: Int, pIOData: ByteArray) {
        val authHead = Ex_AuthHead()
        authHead.setData(pIOData)
        Log.v(TAG, "myDoAuth, AuthType = " + authHead.getAuthType())
        when (authHead.getAuthType()) {
            AuthType.AUTH_TYPE_REQ -> {
                // Challenge step: the 16-byte random value is encrypted with the view password,
                // and 16 bytes of the result are sent back as AUTH_TYPE_RESP. Nothing is sent if
                // AES_Encrypt returns zero or less.
                val sbyRespBuf = ByteArray(32)
                val pwd = p2pDev!!.view_pwd
                val sbyPswd = pwd.toByteArray()
                val sbyRND = ByteArray(20)
                Arrays.fill(sbyRespBuf, 0.toByte())
                // Only the first 16 of the 20 bytes in sbyRND are filled; the encrypt call is told
                // a length of 16.
                System.arraycopy(pIOData, 16, sbyRND, 0, 16)
                if (AESCodec.AES_Encrypt(128, sbyRND, 16, sbyPswd, sbyPswd.size, sbyRespBuf) > 0) {
                    p2pDev!!.sendAuthCtrl_outer(AuthType.AUTH_TYPE_RESP, sbyRespBuf, 16)
                }
            }

            // Success step: the payload must be at least 16 bytes. Its first 16 bytes are
            // decrypted into m_bytSessionKey, and the session is marked connected only if
            // decryption returns a positive value.
            AuthType.AUTH_TYPE_OK -> if (authHead.getDataSize() >= 16) {
                val pwd = p2pDev!!.view_pwd
                val sbyPswd = pwd.toByteArray()
                val sbyRND = ByteArray(20)
                System.arraycopy(pIOData, 16, sbyRND, 0, 16)
                if (AESCodec.AES_Decrypt(128, sbyRND, 16, sbyPswd, sbyPswd.size, p2pDev!!.m_bytSessionKey) > 0) {
                    p2pDev!!.m_bSessionKeyOk = true
                    p2pDev!!.m_nConnInfo = P2PDev.CONN_INFO_CONNECTED
                    p2pDev!!.m_bAuthRespFromDev = true

                    // The app link request is sent first, followed by a 30 ms pause, before the
                    // two info requests go out.
                    this.setAppLinkReq()
                    try {
                        Thread.sleep(30)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                    this.fetchDeviceInfo()
                    this.fetchNetworkExtendInfo()

                    // Listeners learn of the connection only after the info requests have been
                    // sent; the replies arrive later in myDoIOCtrl.
                    p2pDev!!.updateAVListenerInfo(P2PDev.CONN_INFO_CONNECTED, p2pDev!!.m_handleSession, 0)
                }
            }

            // Wrong password: the connection state and listeners are updated, and
            // m_bAuthRespFromDev is set just as on success.
            AuthType.AUTH_TYPE_FAILED -> {
                p2pDev!!.m_nConnInfo = P2PDev.CONN_INFO_CONNECT_WRONG_PWD
                p2pDev!!.updateAVListenerInfo(P2PDev.CONN_INFO_CONNECT_WRONG_PWD, p2pDev!!.m_handleSession, 0)
                p2pDev!!.m_bAuthRespFromDev = true
            }
        }
    }

    /**
     * Sends APP_LINK_REQ with an empty payload and returns the send result.
     */
    private fun setAppLinkReq(): Int {
        val sdata = byteArrayOf()
        return p2pDev!!.sendIOCtrl_outer(ControlType.APP_LINK_REQ, sdata, 0)
    }

    /**
     * Parses the 16-byte control header, copies the payload that follows it into sbyData, and
     * branches on the control type. Most branches check a minimum payload size before they read
     * fixed offsets.
     */
    override fun myDoIOCtrl(handleSession: Int, pIOData: ByteArray) {
        val avIOCtrlHead = AVIOCtrlHead()
        avIOCtrlHead.setData(pIOData, 0)
        val dataSize = avIOCtrlHead.getDataSize()
        // Rejects a negative size, a packet shorter than the header, or a declared size larger
        // than what follows the header. For example, a 40-byte packet allows at most 24 payload
        // bytes.
        if (dataSize < 0 || pIOData.size < 16 || dataSize > pIOData.size - 16) {
            Log.w(TAG, "myDoIOCtrl, invalid data size = " + dataSize + ", packet size = " + pIOData.size)
            return
        }
        val sbyData = ByteArray(avIOCtrlHead.getDataSize())
        System.arraycopy(pIOData, 16, sbyData, 0, avIOCtrlHead.getDataSize())
        // At least 8 bytes are required. First byte 0 means success, and any other value means
        // failure.
        if (avIOCtrlHead.getIOCtrlType() == ControlType.SET_PASSWORD_RESP) {
            if (avIOCtrlHead.getDataSize() >= 8) {
                p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)

                if (sbyData[0] != 0.toByte()) {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_PASSWORD, P2PDev.COMMAND_RESP_FAIL)
                } else {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_PASSWORD, P2PDev.COMMAND_RESP_SUCCESSFUL) // 0 is success, -1 is failed
                }
            }
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.SET_ADMIN_PASSWORD_RESP) {
            if (avIOCtrlHead.getDataSize() >= 8) {
                // Door-open path: the admin password was sent as a set-password request, and its
                // result decides whether the lock command goes out. The message id is 3 for lock 1
                // and 4 otherwise, and this path does not call updateRecvIOCtrl.
                if (verifyAdminPasswordForDoorOpen) {
                    verifyAdminPasswordForDoorOpen = false
                    val messageId = if (openDoorLockIndex == 1) 3 else 4
                    if (sbyData[0] == 0.toByte()) {
                        // The lock command is sent only after the device accepted the password.
                        this.openDoorLock(openDoorLockIndex)
                        p2pDev!!.notifyOnCommandRecieved(messageId, P2PDev.COMMAND_RESP_SUCCESSFUL)
                    } else {
                        p2pDev!!.notifyOnCommandRecieved(messageId, P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD) // no permission
                    }
                } else {
                    p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)

                    // Status byte: 0 means success, 1 means wrong admin password, and any other
                    // value means failure.
                    when (sbyData[0]) {
                        0.toByte() -> {
                            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_SUCCESSFUL) // 0 is success, -1 is failed
                        }

                        1.toByte() -> {
                            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD) // permission denied, -2 is permission denied
                        }

                        else -> {
                            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_FAIL) // 0 is success, -1 is failed
                        }
                    }
                }
            }

        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.GET_DEVINFO_RESP) {
            // Needs at least 56 payload bytes. Fields are copied into P2PDev before the raw
            // payload is forwarded, so listeners see the updated values.
            if (avIOCtrlHead.getDataSize() >= 56) {
                Log.d("JswTest", "DeviceInfo size=" + avIOCtrlHead.getDataSize())
                val deviceInfoResp = Ex_IOCTRLSensorCamDeviceInfoResp()
                deviceInfoResp.setData(sbyData, 0)
                p2pDev!!.strModelOfDevInfo = deviceInfoResp.getModel()
                // The model parameters are parsed from a fixed string, not from the model string
                // just read from the response.
                p2pDev!!.mParam.parseModel("OV788")

                // An SD card is treated as present when its total capacity is above zero, and that
                // becomes the manual recording status.
                val isSdCardEnabled = deviceInfoResp.getTotal() > 0L
                p2pDev!!.m_bManuRecStatus = isSdCardEnabled
                p2pDev!!.batteryMode = deviceInfoResp.getBatteryMode()
                p2pDev!!.deviceType = (deviceInfoResp.getDeviceType())
                p2pDev!!.customerName = deviceInfoResp.getCustomerName()

                p2pDev!!.frameHeight = deviceInfoResp.getHeight()
                p2pDev!!.frameWidth = deviceInfoResp.getWidth()
                p2pDev!!.frameRate = deviceInfoResp.getFramerate()
                p2pDev!!.fwVersionInt = deviceInfoResp.getFWVersionInt()
                p2pDev!!.mcuVersionInt = deviceInfoResp.getMcuVersionInt()
                p2pDev!!.lowerMac = deviceInfoResp.getLowerMac()
                p2pDev!!.remainingCapacity = deviceInfoResp.getFree()
                p2pDev!!.deviceInfo = DeviceInfo(deviceInfoResp)

                p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)

                p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_FETCH_DEVICE_INFO, P2PDev.COMMAND_RESP_SUCCESSFUL)
            }
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.NETWORK_EXTEND_INFO) {
            // Needs at least 128 payload bytes before the network extended info is parsed.
            if (avIOCtrlHead.getDataSize() >= 128) {
                p2pDev!!.networkExtendInfo = Ex_IOCTRLNetworkExtendInfo(sbyData)
                p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
            }
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.LIST_EVENT_RESP) {
            // accumulate the event list, notify after receiving the complete data
            Log.d("JswTest", "IOCTRL_TYPE_LISTEVENT_RESP")
            // The payload starts with a 12-byte header in which byte 9 is the end-of-data flag and
            // byte 10 the entry count. After it come 12-byte entries whose first 8 bytes hold the
            // date and time. The first condition is already implied by the second.
            if (avIOCtrlHead.getDataSize() > 0 && avIOCtrlHead.getDataSize() >= 12) {
                // On the first response of a fetch, the header is copied and bytes 8 and 10 are
                // zeroed, so from then on they count only the entries kept.
                if (eventlistData.size == 0) {
                    val header = ByteArray(12)
                    System.arraycopy(sbyData, 0, header, 0, 12)

                    eventlistData = this.combinedByteArrays(eventlistData, header)
                    eventlistData[8] = 0
                    eventlistData[10] = 0 // set total to 0
                }

                // Entries are parsed only when the response reports a non-zero count.
                if (sbyData[10] != 0.toByte()) {
                    val bytePayload = ByteArray(avIOCtrlHead.getDataSize() - 12)
                    System.arraycopy(sbyData, 12, bytePayload, 0, avIOCtrlHead.getDataSize() - 12)

                    for (i in 0 until sbyData[10]) // index by SD card stored file num
                    {
                        // Stops early if the payload holds fewer entries than the count byte
                        // claims.
                        if (i * 12 + 12 > bytePayload.size) {
                            break
                        }

                        val eventData = ByteArray(8)
                        System.arraycopy(bytePayload, i * 12, eventData, 0, 8)

                        val dayTime = Ex_DayTime_t(eventData)
                        // The device month is one-based, while Calendar months are zero-based.
                        dayTime.month--

                        var utcTime: Calendar = Calendar.getInstance(TimeZone.getDefault())
                        // Entry time is read in the default time zone. The milliseconds field
                        // keeps the current value from getInstance, which does not matter because
                        // the comparison below works in whole seconds.
                        utcTime.set(dayTime.year.toInt(), dayTime.month.toInt(), dayTime.day.toInt())
                        utcTime.set(Calendar.HOUR_OF_DAY, dayTime.hour.toInt())
                        utcTime.set(Calendar.MINUTE, dayTime.minute.toInt())
                        utcTime.set(Calendar.SECOND, dayTime.second.toInt())

                        Log.v(
                            TAG, "sdcard = " + dayTime.year + "/" + dayTime.month + "/" + dayTime.day + " " +
                                    dayTime.hour + ":" + dayTime.minute + ":" + dayTime.second
                        )

                        // Both bounds are inclusive and compared in whole seconds. Entries outside
                        // the window are skipped and not counted.
                        if (eventlistStartTime / 1000 <= utcTime.getTimeInMillis() / 1000 && utcTime.getTimeInMillis() / 1000 <= eventlistEndTime / 1000) {
                            val eventHeader = ByteArray(12) // 12 = recording event header size
                            System.arraycopy(bytePayload, i * 12, eventHeader, 0, 12)

                            // Appends the full 12-byte entry. Each append allocates a new array.
                            eventlistData = this.combinedByteArrays(eventlistData, eventHeader)
                            // Bytes 8 and 10 together form a count of byte8 times 256 plus byte10.
                            // When byte 10 is 255, the 256th entry raises byte 8 to 1 and wraps
                            // byte 10 to 0.
                            if (eventlistData[10] == 255.toByte()) // count byte is about to wrap, carry into byte 8
                            {
                                eventlistData[8]++
                            }

                            eventlistData[10]++ // mark increase for valid event signal
                        }
                    }
                }

                // End-of-data for the hour just requested. Without this flag, the method waits for
                // further responses.
                if (sbyData[9] == 1.toByte()) // data eof, request next hour event list
                {
                    // Integer hours since the epoch are compared, so the walk ends once the end
                    // bound reaches the start's hour. For example, a start at 08:10 and an end
                    // moved back to 08:59:59.999 both give the same hour value.
                    if (eventlistStartTime / (1000 * 60 * 60) == eventlistEndTime / (1000 * 60 * 60)) // if same is last hour, notify finish fetch event list
                    {
                        eventlistData[9] = 1 // event list complete
                        p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), eventlistData)
                        p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_FETCH_EVENT_LIST, EventList(eventlistData, true))
                        // reset eventlist buffer
                        eventlistData = byteArrayOf()
                        return
                    }

                    // A header plus 99 entries is exactly 1200 bytes, so the 100th kept entry
                    // triggers a partial delivery with byte 9 set to 0. No request for the next
                    // hour is sent on this path.
                    if (eventlistData.size > 1200) // if event list too many, then send reply
                    {
                        eventlistData[9] = 0 // event list not complete
                        p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), eventlistData)
                        p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_FETCH_EVENT_LIST, EventList(eventlistData, true))
                        // reset eventlist buffer
                        eventlistData = byteArrayOf()
                    } else {
                        // For example, an end of 10:30:15.250 loses 30:15.250 plus 1 ms and
                        // becomes 09:59:59.999. An end already on the hour loses just 1 ms.
                        eventlistEndTime -= (eventlistEndTime % (1000 * 60 * 60) + 1) // move to the last millisecond of the previous hour

                        // Requests the previous hour with the same start time. fetchEventList
                        // stores both bounds again, and the accumulated buffer is kept.
                        this.fetchEventList(0, eventlistStartTime, eventlistEndTime)
                    }
                }
            }
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.REMOVE_EVENT_RESP) {
            // A remove-event response needs at least 12 bytes to be forwarded.
            if (avIOCtrlHead.getDataSize() <= 0 || avIOCtrlHead.getDataSize() < 12) {
                return
            }

            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.AUTH_ADMIN_PASSWORD_RESP) {
            // Needs at least 8 bytes. Byte 0 equal to 0 means success. Otherwise, byte 1 equal to
            // 0 means wrong password, and any other value means locked by another user.
            if (avIOCtrlHead.getDataSize() <= 0 || avIOCtrlHead.getDataSize() < 8) {
                return
            }

            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)

            if (sbyData[0] != 0.toByte()) {
                if (sbyData[1] == 0.toByte()) {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_AUTH_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD) // permission denied, -2 is permission denied
                } else {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_AUTH_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_FAIL_LOCKED_BY_OTHER_USER)
                }
            } else {
                p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_AUTH_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_SUCCESSFUL) // 0 is success, -1 is failed
            }
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.DOWNLOAD_EVENT_RESP || avIOCtrlHead.getIOCtrlType() == ControlType.GET_PICTURE_RESP) {
            // cancel timeout
            p2pDev?.handler?.removeCallbacks(downloadTimeout)

            // parse receive response, and start bootstrap download
            val totalNum = ((sbyData[2].toInt() and 0xFF) shl 8) or (sbyData[1].toInt() and 0xFF)

            // Frame count comes from payload bytes 1 and 2 in little-endian order. For example,
            // byte 1 = 0x34 and byte 2 = 0x12 give 0x1234, which is 4660. The pending download
            // timeout was removed just before this.
            downloadedEventFrameCount = totalNum

            // Runs on a new thread: it clears channel 10, acknowledges with GET_PICTURE_RESP,
            // starts the download with the values stored by downloadEvent, and then reports
            // success. Success is reported once the download has been started, not when it
            // finishes.
            val startDownloadTask = Runnable {
                p2pDev!!.clearChannel(10)
                p2pDev!!.sendSensorCamDownloadIOCtrl_outer(ControlType.GET_PICTURE_RESP, null, 0, downloadedEventType)
                p2pDev!!.startSensorCamDownload(
                    downloadedEventChannel, downloadedEventUtcTime, downloadedEventType,
                    downloadedEventFrameCount, downloadedEventPhotoNumber
                )
                p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_DOWNLOAD_EVENT, P2PDev.COMMAND_RESP_SUCCESSFUL)
            }
            Thread(startDownloadTask).start()
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.VIDEO_START_RESP) {
            // Each flag is set before the handler message is posted, so a timer tick running at
            // the same time already sees the answer and stops retrying.
            videoStartResp = true
            this.receiveVideoStartResponse()
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.VIDEO_STOP_RESP) {
            videoStopResp = true
            this.receiveVideoStopResponse()
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.AUDIO_START_RESP) {
            audioStartResp = true
            this.receiveAudioStartResponse()
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.AUDIO_STOP_RESP) {
            audioStopResp = true
            this.receiveAudioStopResponse()
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.SPEAKER_START_RESP || avIOCtrlHead.getIOCtrlType() == ControlType.SPEAKER_STOP_RESP ||
            avIOCtrlHead.getIOCtrlType() == ControlType.GET_EXT_SETTING_RESP || avIOCtrlHead.getIOCtrlType() == ControlType.UPLOAD_FILE_START_RESP ||
            avIOCtrlHead.getIOCtrlType() == ControlType.UPLOAD_FILE_TRANSFER_RESP || avIOCtrlHead.getIOCtrlType() == ControlType.UPLOAD_START_FW_UPGRADE_RESP ||
            avIOCtrlHead.getIOCtrlType() == ControlType.SET_DOORBELL_SETTING_RESP || avIOCtrlHead.getIOCtrlType() == ControlType.SET_RELAY_TIME_RESP
        ) {
            // These response types are passed through unchanged, with no local state change.
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.VIDEO_BUSY_RESP) {
            // A busy reply counts as a start response so that the video retry stops. Listeners are
            // told the live view is full, with value 0.
            videoStartResp = true
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_LIVE_VIEW_CONNECTION_FULL, 0) // 0 is success, -1 is failed
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.AUDIO_BUSY_RESP) {
            audioStartResp = true
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.POWER_TYPE_RESP) {
            // The battery mode byte is read as unsigned, from 0 to 255.
            p2pDev!!.batteryMode = (sbyData[0].toInt() and 0xff)
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.SET_RF433_DOOR_CHIME_TRACK_RESP) {
            Log.v(TAG, "DOOR_CHIME_TRACK_RESP data[0] = " + sbyData[0])
            // Track remap: 255 is left unchanged, 0 becomes 254, and any other value is reduced by
            // one, so 5 becomes 4. Only then is the payload forwarded.
            val track = sbyData[0].toInt() and 0xff
            when (track) {
                255 -> {
                    // keep value no change
                }

                0 -> sbyData[0] = 254.toByte()
                else -> sbyData[0] = (sbyData[0] - 1).toByte()
            }
            p2pDev!!.updateRecvIOCtrl(avIOCtrlHead.getIOCtrlType(), sbyData)
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.OPTEX_RF_GET_DC_INFO_RESP) {
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_FETCH_OPTEX_DOOR_CHIME_INFO, OptexDoorChimeInfo(sbyData))
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.OPTEX_RF_PAIRING_RESP) {
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_START_OPTEX_DI_PAIRING, OptexRfPairing(sbyData))
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.OPTEX_RF_SET_DC_NAME_RESP) {
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_OPTEX_DI_NAME, OptexSetDIName(sbyData))
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.OPTEX_RF_DELETE_DEVICE_RESP) {
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_DELETE_OPTEX_DI_DEVICE, OptexDeleteDIDevice(sbyData))
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.OPTEX_EXT_POWER_STATUS_RESP) {
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_EXT_POWER_STATUS_CHANGED, OptexExtPowerStatus(sbyData))
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.OPTEX_RF_SET_DC_TRACK_RESP) {
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_OPTEX_DOOR_CHIME_RINGTONE, OptexSetDCTrack(sbyData))
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.OPTEX_RF_SET_DC_RELAY_TIME_RESP) {
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_OPTEX_DI_RELAY_TIME, OptexSetDIRelayTime(sbyData))
        } else if (avIOCtrlHead.getIOCtrlType() == ControlType.OPTEX_RF_OPEN_DC_LOCK_RESP) {
            // A return status of 0 is reported as success, and every other value as wrong admin
            // password.
            val returnStatus = OptexOpenDILock(sbyData).returnStatus

            if (returnStatus == 0) {
                p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_OPEN_OPTEX_DI_LOCK, P2PDev.COMMAND_RESP_SUCCESSFUL) // 0 is success, -1 is failed
            } else {
                p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_OPEN_OPTEX_DI_LOCK, P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD) // permission denied, -2 is permission denied
            }
        }
    }

    /**
     * Index 1 sends DOOR_OPEN_REQ, and any other index sends DOOR_OPEN_WITHOUT_POWER_REQ, both
     * with an empty payload.
     */
    private fun openDoorLock(doorLockIndex: Int): Int {
        val data = byteArrayOf()
        val cmd = if (doorLockIndex == 1) ControlType.DOOR_OPEN_REQ else ControlType.DOOR_OPEN_WITHOUT_POWER_REQ
        return p2pDev!!.sendIOCtrl_outer(cmd, data, 0)
    }

    /**
     * Returns a new array holding the first array followed by the second; neither input is
     * changed.
     */
    private fun combinedByteArrays(firstArray: ByteArray, secondArray: ByteArray): ByteArray {
        val resultArray = ByteArray(firstArray.size + secondArray.size) // Create a new array to hold the combined elements
        System.arraycopy(firstArray, 0, resultArray, 0, firstArray.size) // Copy elements from the first array
        System.arraycopy(secondArray, 0, resultArray, firstArray.size, secondArray.size) // Copy elements from the second array
        return resultArray
    }

    /**
     * Posted for 5 seconds on P2PDev's handler by downloadEvent. A download response or
     * stopDownload removes this same instance; if it fires first, listeners get a timeout failure.
     */
    private val downloadTimeout: Runnable = Runnable {
        // request download command is send, but receive timeout, infer device is busy or error happened
        this@P2PDevOVSeriesOpt.p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_DOWNLOAD_EVENT, P2PDev.COMMAND_RESP_FAIL_TIMEOUT)
    }

    private fun receiveVideoStartResponse() {
        val msg = handler!!.obtainMessage()
        msg.what = ControlType.VIDEO_START_RESP
        handler!!.sendMessage(msg)
    }

    private fun receiveVideoStopResponse() {
        val msg = handler!!.obtainMessage()
        msg.what = ControlType.VIDEO_STOP_RESP
        handler!!.sendMessage(msg)
    }

    private fun receiveAudioStartResponse() {
        val msg = handler!!.obtainMessage()
        msg.what = ControlType.AUDIO_START_RESP
        handler!!.sendMessage(msg)
    }

    private fun receiveAudioStopResponse() {
        val msg = handler!!.obtainMessage()
        msg.what = ControlType.AUDIO_STOP_RESP
        handler!!.sendMessage(msg)
    }

    /**
     * The thread must be started before its looper is read. This runs from the init block during
     * construction.
     */
    private fun initHandlerLooper() {
        handlerThread.start()

        handler = object : Handler(handlerThread.looper!!) {
            override fun handleMessage(msg: Message) {
                // Request messages carry the payload to resend in obj; response messages carry
                // none and get an empty array.
                val data = if (msg.obj != null) msg.obj as ByteArray else byteArrayOf()
                val messageId = msg.what
                when (messageId) { // stream control retry mechanism
                    // A new timer is created only when none is running, so repeated start calls do
                    // not stack retries. The timer is given 8000 and 2000; a resend happens only
                    // on ticks with 6000 ms or less remaining.
                    ControlType.VIDEO_START -> if (videoStartRetryTimer == null) {
                        videoStartRetryTimer = object : CountDownTimer(8000, 2000) {
                            override fun onTick(millisUntilFinished: Long) {
                                // Retries while the start is unanswered and the stop flag, set to
                                // true by internalStartVideo, is still true. A later stopVideo
                                // sets that flag to false, which ends this retry on the next tick.
                                if (!videoStartResp && videoStopResp) {
                                    if (p2pDev!!.isConnected()) {
                                        if (millisUntilFinished <= 6000) {
                                            p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_START, data, data.size)
                                            return
                                        }
                                    } else { // disconnected, stop retry
                                        cancel()
                                        videoStartRetryTimer = null
                                    }
                                } else { // control success, stop retry
                                    cancel()
                                    videoStartRetryTimer = null
                                }
                            }

                            override fun onFinish() {
                                videoStartRetryTimer = null
                            }
                        }.start()
                    }

                    // A start response arriving between ticks cancels the retry at once instead of
                    // waiting for the next tick.
                    ControlType.VIDEO_START_RESP -> {
                        videoStartRetryTimer?.let {
                            it.cancel()
                            videoStartRetryTimer = null
                        }
                    }

                    // Same retry scheme for stop: it resends while the stop is unanswered and no
                    // newer start has reset the start flag.
                    ControlType.VIDEO_STOP -> if (videoStopRetryTimer == null) {
                        videoStopRetryTimer = object : CountDownTimer(8000, 2000) {
                            override fun onTick(millisUntilFinished: Long) {
                                if (!videoStopResp && videoStartResp) {
                                    if (p2pDev!!.isConnected()) {
                                        if (millisUntilFinished <= 6000) {
                                            p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_STOP, data, data.size)
                                            return
                                        }
                                    } else { // disconnected, stop retry
                                        cancel()
                                        videoStopRetryTimer = null
                                    }
                                } else { // control success, stop retry
                                    cancel()
                                    videoStopRetryTimer = null
                                }
                            }

                            override fun onFinish() {
                                videoStopRetryTimer = null
                            }
                        }.start()
                    }

                    ControlType.VIDEO_STOP_RESP -> {
                        videoStopRetryTimer?.let {
                            it.cancel()
                            videoStopRetryTimer = null
                        }
                    }

                    // Same retry scheme for audio start, using the audio flags.
                    ControlType.AUDIO_START -> if (audioStartRetryTimer == null) {
                        audioStartRetryTimer = object : CountDownTimer(8000, 2000) {
                            override fun onTick(millisUntilFinished: Long) {
                                if (!audioStartResp && audioStopResp) {
                                    if (p2pDev!!.isConnected()) {
                                        if (millisUntilFinished <= 6000) {
                                            p2pDev!!.sendIOCtrl_outer(ControlType.AUDIO_START, data, data.size)
                                            return
                                        }
                                    } else { // disconnected, stop retry
                                        cancel()
                                        audioStartRetryTimer = null
                                    }
                                } else { // control success, stop retry
                                    cancel()
                                    audioStartRetryTimer = null
                                }
                            }

                            override fun onFinish() {
                                audioStartRetryTimer = null
                            }
                        }.start()
                    }

                    ControlType.AUDIO_START_RESP -> {
                        audioStartRetryTimer?.let {
                            it.cancel()
                            audioStartRetryTimer = null
                        }
                    }

                    // Same retry scheme for audio stop.
                    ControlType.AUDIO_STOP -> if (audioStopRetryTimer == null) {
                        audioStopRetryTimer = object : CountDownTimer(8000, 2000) {
                            override fun onTick(millisUntilFinished: Long) {
                                if (!audioStopResp && audioStartResp) {
                                    if (p2pDev!!.isConnected()) {
                                        if (millisUntilFinished <= 6000) {
                                            p2pDev!!.sendIOCtrl_outer(ControlType.AUDIO_STOP, data, data.size)
                                            return
                                        }
                                    } else { // disconnected, stop retry
                                        cancel()
                                        audioStopRetryTimer = null
                                    }
                                } else { // control success, stop retry
                                    cancel()
                                    audioStopRetryTimer = null
                                }
                            }

                            override fun onFinish() {
                                audioStopRetryTimer = null
                            }
                        }.start()
                    }

                    ControlType.AUDIO_STOP_RESP -> {
                        audioStopRetryTimer?.let {
                            it.cancel()
                            audioStopRetryTimer = null
                        }
                    }
                }
            }
        }
    }

    //#region different model control
    override fun releaseResources() {
        // Cancels and clears all four retry timers. The handler thread itself keeps running.
        videoStartRetryTimer?.let {
            it.cancel()
            videoStartRetryTimer = null
        }

        videoStopRetryTimer?.let {
            it.cancel()
            videoStopRetryTimer = null
        }

        audioStartRetryTimer?.let {
            it.cancel()
            audioStartRetryTimer = null
        }

        audioStopRetryTimer?.let {
            it.cancel()
            audioStopRetryTimer = null
        }
    }

    /**
     * Passes the arguments to startAV, with the visitor-call flag given as 1 or 0, and always
     * returns 0.
     */
    override fun startLiveViewStream(channel: Int, videoOn: Boolean, audioOn: Boolean, cancelOtherVisitorCalling: Boolean): Int {
        p2pDev!!.startAV(1, channel, 0, videoOn, audioOn, if (cancelOtherVisitorCalling) 1 else 0)
        return 0
    }

    /**
     * Builds the stream request for the current camera index and goes through the shared start
     * path.
     */
    override fun startVideo(): Int {
        val avStream = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        return internalStartVideo(avStream.getBytes())
    }

    override fun startVideo(resolution: Int, callAnswer: Int): Int {
        val avStream = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex, resolution, callAnswer)
        return internalStartVideo(avStream.getBytes())
    }

    /**
     * The flags are reset before sending so the retry logic waits for a new answer. The caller is
     * blocked so that at least one second passes after the last stop. For example, a stop at 1000
     * ms and a start at 1300 ms means sleeping 700 ms.
     */
    private fun internalStartVideo(sdata: ByteArray): Int {
        videoStartResp = false
        videoStopResp = true

        // keep at least 1 second between the last video stop and this start
        val diff = SystemClock.uptimeMillis() - lastVideoStopTime
        if (diff < 1000) {
            try {
                Thread.sleep(1000 - diff)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        // The request is sent once here, and the handler message then arms the retry timer with
        // the same payload.
        val returnCode = p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_START, sdata, sdata.size)
        val msg = handler!!.obtainMessage()
        msg.what = ControlType.VIDEO_START
        msg.obj = sdata // save for retry
        handler!!.sendMessage(msg)

        return returnCode
    }

    /**
     * The stop time is recorded before sending, so startVideo and startGetOnePicture measure their
     * gap from this call.
     */
    override fun stopVideo(): Int {
        videoStopResp = false
        videoStartResp = true
        lastVideoStopTime = SystemClock.uptimeMillis()

        val avStream = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val sdata = avStream.getBytes()
        val returnCode = p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_STOP, sdata, sdata.size)
        val msg = handler!!.obtainMessage()
        msg.what = ControlType.VIDEO_STOP
        msg.obj = sdata
        handler!!.sendMessage(msg)

        return returnCode
    }

    /**
     * Unlike internalStartVideo, this does not sleep: within one second of a stop it returns -1 at
     * once.
     */
    override fun startGetOnePicture(): Int {
        if (SystemClock.uptimeMillis() - lastVideoStopTime < 1000) { // last video stop less than 1 second, return fail
            return -1
        }

        return startVideo()
    }

    /**
     * Same as the video start, but without the one-second gap.
     */
    override fun startAudio(): Int {
        audioStartResp = false
        audioStopResp = true
        val avStream = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val sdata = avStream.getBytes()
        val returnCode = p2pDev!!.sendIOCtrl_outer(ControlType.AUDIO_START, sdata, sdata.size)
        val msg = handler!!.obtainMessage()
        msg.what = ControlType.AUDIO_START
        msg.obj = sdata
        handler!!.sendMessage(msg)

        return returnCode
    }

    override fun stopAudio(): Int {
        audioStopResp = false
        audioStartResp = true

        val avStream = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val sdata = avStream.getBytes()
        val returnCode = p2pDev!!.sendIOCtrl_outer(ControlType.AUDIO_STOP, sdata, sdata.size)
        val msg = handler!!.obtainMessage()
        msg.what = ControlType.AUDIO_STOP
        msg.obj = sdata
        handler!!.sendMessage(msg)

        return returnCode
    }

    /**
     * Sends the phone's local date and time; one is added to the month because Calendar months are
     * zero-based.
     */
    override fun syncDateTime(): Int {
        val date = Calendar.getInstance()
        val sdata = Ex_DayTime_t.parseContentSensorCam(
            date[Calendar.YEAR],
            date[Calendar.MONTH] + 1,
            date[Calendar.DATE],
            date[Calendar.HOUR_OF_DAY],
            date[Calendar.MINUTE],
            date[Calendar.SECOND]
        )
        return p2pDev!!.sendIOCtrl_outer(ControlType.PUSH_APP_UTC_TIME, sdata, sdata.size)
    }

    /**
     * A 4-byte buffer is passed with a length of 0.
     */
    override fun manualRecord(): Int {
        val sdata = ByteArray(4)
        return p2pDev!!.sendIOCtrl_outer(ControlType.RECORD_START, sdata, 0)
    }

    /**
     * The admin password is passed as both arguments of setAdminPassword. The resulting
     * SET_ADMIN_PASSWORD_RESP is then handled by the door-open branch of myDoIOCtrl, which opens
     * lock 1 only on success.
     */
    override fun openDoorLock1(adminPassword: String): Int {
        verifyAdminPasswordForDoorOpen = true
        openDoorLockIndex = 1

        return setAdminPassword(adminPassword, adminPassword)
    }

    /**
     * Same as openDoorLock1, for lock 2.
     */
    override fun openDoorLock2(adminPassword: String): Int {
        verifyAdminPasswordForDoorOpen = true
        openDoorLockIndex = 2

        return setAdminPassword(adminPassword, adminPassword)
    }

    /**
     * Stores both bounds for the filtering done in myDoIOCtrl. The request itself carries only the
     * end time, as a local date and time including the day of the week. The channel argument is
     * not used.
     */
    override fun fetchEventList(channel: Int, startTime: Long, endTime: Long): Int {
        eventlistStartTime = startTime
        eventlistEndTime = endTime

        val utcTime = Calendar.getInstance(TimeZone.getDefault())
        utcTime.setTimeInMillis(endTime)
        val dayTime = Ex_DayTime_t.parseContent(
            utcTime[Calendar.YEAR],
            utcTime[Calendar.MONTH] + 1,
            utcTime[Calendar.DATE],
            utcTime[Calendar.DAY_OF_WEEK],
            utcTime[Calendar.HOUR_OF_DAY],
            utcTime[Calendar.MINUTE],
            utcTime[Calendar.SECOND]
        )
        return p2pDev!!.sendIOCtrl_outer(ControlType.LIST_EVENT_REQ, dayTime, dayTime.size)
    }

    /**
     * Packs channel, time, type and photo number into a REMOVE_EVENT_REQ; the reply is forwarded
     * raw after a size check.
     */
    override fun deleteEvent(channel: Int, utcTime: Long, eventType: Int, photoNumber: Int): Int {
        val sdata = Ex_IOCTRLPlayRecord.parseSensorConent(channel, utcTime, eventType, photoNumber)
        return p2pDev!!.sendIOCtrl_outer(ControlType.REMOVE_EVENT_REQ, sdata, sdata.size)
    }

    /**
     * Arguments are stored for the download start, and the timeout is armed before the request is
     * sent, so an early response can still remove it.
     */
    override fun downloadEvent(channel: Int, utcTime: Long, eventType: Int, photoNumber: Int): Int {
        downloadedEventChannel = channel
        downloadedEventUtcTime = utcTime
        downloadedEventType = eventType
        downloadedEventPhotoNumber = photoNumber
        p2pDev!!.handler.postDelayed(downloadTimeout, 5000L)

        val sdata = Ex_IOCTRLPlayRecord.parseSensorConent(channel, utcTime, eventType, photoNumber)
        return p2pDev!!.sendIOCtrl_outer(ControlType.DOWNLOAD_EVENT_REQ, sdata, sdata.size)
    }

    /**
     * Delegates to the inherited internalFetchDeviceInfo; the reply is parsed in the
     * GET_DEVINFO_RESP branch.
     */
    override fun fetchDeviceInfo(): Int {
        return this.internalFetchDeviceInfo()
    }

    /**
     * Only removes the pending download timeout and always returns 0; the manualCancel argument is
     * not used.
     */
    override fun stopDownload(manualCancel: Boolean): Int {
        p2pDev?.handler?.removeCallbacks(downloadTimeout)

        return 0
    }
    //#endregion

    //#region optex doorbell
    override fun fetchOptexDoorChimeInfo(): Int {
        // Sends an 8-byte zero payload; the reply is wrapped as OptexDoorChimeInfo.
        val sdata = ByteArray(8)
        Arrays.fill(sdata, 0.toByte())

        return p2pDev!!.sendIOCtrl_outer(ControlType.OPTEX_RF_GET_DC_INFO_REQ, sdata, sdata.size)
    }

    /**
     * Sends an 8-byte zero payload; the reply is wrapped as OptexRfPairing.
     */
    override fun startOptexDIPairing(): Int {
        val sdata = ByteArray(8)
        Arrays.fill(sdata, 0.toByte())

        return p2pDev!!.sendIOCtrl_outer(ControlType.OPTEX_RF_PAIRING_REQ, sdata, sdata.size)
    }

    override fun setOptexDIName(index: Int, name: String): Int {
        val sdata = OptexSetDIName.toBytes(index, name)

        return p2pDev!!.sendIOCtrl_outer(ControlType.OPTEX_RF_SET_DC_NAME_REQ, sdata, sdata.size)
    }

    override fun deleteOptexDIDevice(index: Int): Int {
        val sdata = OptexDeleteDIDevice.toBytes(index)

        return p2pDev!!.sendIOCtrl_outer(ControlType.OPTEX_RF_DELETE_DEVICE_REQ, sdata, sdata.size)
    }

    override fun setOptexDoorChimeRingtone(track: Int): Int {
        val sdata = OptexSetDCTrack.toBytes(track)

        return p2pDev!!.sendIOCtrl_outer(ControlType.OPTEX_RF_SET_DC_TRACK_REQ, sdata, sdata.size)
    }

    override fun setOptexDIRelayTime(index: Int, relayTime: Int): Int {
        val sdata = OptexSetDIRelayTime.toBytes(index, relayTime)

        return p2pDev!!.sendIOCtrl_outer(ControlType.OPTEX_RF_SET_DC_RELAY_TIME_REQ, sdata, sdata.size)
    }

    override fun openOptexDILock(index: Int, adminPassword: String): Int {
        val sdata = OptexOpenDILock.toBytes(index, adminPassword)

        return p2pDev!!.sendIOCtrl_outer(ControlType.OPTEX_RF_OPEN_DC_LOCK_REQ, sdata, sdata.size)
    }
    //#endregion

    companion object {
        /**
         * Log tag shared by this class's log calls.
         */
        protected var TAG = "P2PDevOVSeriesOpt"
            private set
    }

    /**
     * Property initializers and init blocks run in source order, so this thread exists before the
     * init block below calls initHandlerLooper.
     */
    internal var handlerThread: HandlerThread = HandlerThread("HandlerThread")

    /**
     * Starts the handler thread and creates the handler, which the stream start and stop methods
     * rely on.
     */
    init {
        initHandlerLooper()
    }
}
