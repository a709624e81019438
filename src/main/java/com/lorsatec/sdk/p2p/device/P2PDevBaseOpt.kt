/*
 * Runs the app's side of a P2P device session through a wrapped P2PDev. It answers the
 * authentication handshake, decodes incoming IO-control packets and turns app requests into
 * outgoing IO-control payloads. Each incoming packet has a 16-byte header read by AVIOCtrlHead,
 * followed by a payload. myDoIOCtrl picks a branch by header type, copies the payload out, updates
 * p2pDev fields and passes the bytes on through updateRecvIOCtrl or notifyOnCommandRecieved. A
 * successful AUTH_TYPE_OK starts a chain: fetchDeviceInfo asks for the on/off values, that reply
 * creates deviceInfo and requests GET_DEVINFO, and the GET_DEVINFO reply adds to that deviceInfo.
 * All state lives on p2pDev, so every method needs it to be non-null.
 */
package com.lorsatec.sdk.p2p.device

import android.util.Log

import com.decoder.util.AESCodec
import com.lorsatec.sdk.general.Packet
import com.lorsatec.sdk.p2p.device.auth.AuthType
import com.lorsatec.sdk.p2p.device.extend.AVIOCtrlHead
import com.lorsatec.sdk.p2p.device.extend.Ex_AuthHead
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLAVStream
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLGetOnetDevInfoResp
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLListEventReq
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOnOffValue
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLPlayRecordResp
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLRemoveEventReq
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRL_ArmSetting
import com.lorsatec.sdk.p2p.device.io.ControlType
import com.lorsatec.sdk.p2p.device.io.DeviceInfo
import com.lorsatec.sdk.p2p.device.io.EventList
import com.lorsatec.sdk.p2p.device.io.Record

import java.util.Calendar
import java.util.TimeZone

/**
 * Open base for both interfaces; every member works through the wrapped P2PDev, and the override
 * members stay open, so a subclass can replace single handlers or requests.
 */
open class P2PDevBaseOpt(p2pDev: P2PDev) : P2PDevHookInterface, P2PDevOptInterface {
    /**
     * Nullable and public, but every use below goes through !!, so once it is set to null any
     * later call throws NullPointerException.
     */
    var p2pDev: P2PDev? = p2pDev
    /**
     * Set by fetchDeviceInfo and cleared by the GET_ON_OFF_VALUE_RESP branch. While it is true,
     * the next on/off reply, whatever asked for it, builds deviceInfo and chains a GET_DEVINFO
     * request instead of being forwarded to listeners.
     */
    var fetchOnOffValueAndDeviceInfo: Boolean = false

    companion object {
        protected val TAG = "P2PDevOpt"
        /**
         * Upper limit on password bytes copied into a door-lock request; longer passwords are cut
         * to this many bytes.
         */
        protected val INT_PSW_MAX_LENTH = 16
        /**
         * Total size of the door-lock request; with the password starting at offset 8 and limited
         * to 16 bytes, the password area ends exactly at byte 23.
         */
        protected val INT_PSW_TRAN_LENTH = 24
    }

    /**
     * Nothing is held here to release; subclasses that keep resources can override it.
     */
    override fun releaseResources() {}

    /**
     * Handles the device's challenge/response handshake. The type read by Ex_AuthHead selects one
     * of three branches, and any other type is ignored. In each branch the 16 bytes at offset 16
     * of pIOData are the data worked on, and the view password bytes from p2pDev are passed to
     * AESCodec as the key.
     */
    override fun myDoAuth(handleSession: Int, pIOData: ByteArray) {
        val st = Ex_AuthHead()
        st.setData(pIOData)
        Log.v(TAG, "myDoAuth, AuthType = " + st.getAuthType())
        val authType = st.getAuthType()
        if (authType == AuthType.AUTH_TYPE_REQ) {
            // The request branch reads bytes 16 to 31, so a shorter packet is dropped with no
            // reply and no state change.
            if (pIOData.size < 32) {
                return
            }
            // dest is larger than the 16 bytes sent back; only its first 16 bytes leave this
            // method.
            val dest = ByteArray(32)
            val pwd = p2pDev!!.view_pwd.toByteArray()
            val src = ByteArray(20)
            java.util.Arrays.fill(dest, 0.toByte())
            // Copies the 16 bytes that follow the header; src has 20 bytes, but only the first 16
            // are passed to AES_Encrypt.
            System.arraycopy(pIOData, 16, src, 0, 16)
            var elength =
                AESCodec.AES_Encrypt(
                    128,
                    src,
                    16,
                    pwd,
                    pwd.size,
                    dest
                )
            // A non-positive length from AES_Encrypt means no AUTH_TYPE_RESP is sent at all.
            if (elength > 0) {
                p2pDev!!.sendAuthCtrl_outer(AuthType.AUTH_TYPE_RESP, dest, 16)
            }
        } else if (authType == AuthType.AUTH_TYPE_OK) {
            // Both checks are needed: the header must claim at least 16 payload bytes, and the
            // buffer must really hold bytes 16 to 31 before they are copied.
            if (st.getDataSize() >= 16 && pIOData.size >= 32) {
                val pwd = p2pDev!!.view_pwd.toByteArray()
                val dest = ByteArray(20)
                System.arraycopy(pIOData, 16, dest, 0, 16)
                // AES_Decrypt gets p2pDev.m_bytSessionKey as its output array, so the session key
                // is taken from the device's reply at this point.
                val dlength =
                    AESCodec.AES_Decrypt(
                        128,
                        dest,
                        16,
                        pwd,
                        pwd.size,
                        p2pDev!!.m_bytSessionKey
                    )
                // Only a positive decrypt length marks the session as connected; otherwise no flag
                // changes and no listener is told, so the connection state stays as it was.
                if (dlength > 0) {
                    p2pDev!!.m_bSessionKeyOk = true
                    p2pDev!!.m_nConnInfo = P2PDev.CONN_INFO_CONNECTED
                    p2pDev!!.m_bAuthRespFromDev = true
                    // fetchDeviceInfo runs before listeners hear CONNECTED, so the on/off request
                    // has already been handed to sendIOCtrl_outer and fetchOnOffValueAndDeviceInfo
                    // is already true when they react.
                    fetchDeviceInfo()
                    p2pDev!!.updateAVListenerInfo(
                        P2PDev.CONN_INFO_CONNECTED,
                        p2pDev!!.m_handleSession,
                        0
                    )
                }
            }
        } else if (authType == AuthType.AUTH_TYPE_FAILED) {
            // A rejected password reaches listeners as CONN_INFO_CONNECT_WRONG_PWD. Here
            // m_bAuthRespFromDev is set after the notification, while the OK branch sets it
            // before.
            p2pDev!!.m_nConnInfo = P2PDev.CONN_INFO_CONNECT_WRONG_PWD
            p2pDev!!.updateAVListenerInfo(
                P2PDev.CONN_INFO_CONNECT_WRONG_PWD,
                p2pDev!!.m_handleSession,
                0
            )
            p2pDev!!.m_bAuthRespFromDev = true
        }
    }


    override fun myDoConnectAfterConnected() {}

    override fun myDoConnectBeforeCheck() {}

    /**
     * Handles one incoming IO-control packet by header type. Each branch checks its own minimum
     * payload size, copies the payload from offset 16 into a new array and passes it to
     * p2pDev.updateRecvIOCtrl. Some branches also update p2pDev fields or call
     * notifyOnCommandRecieved. Unknown types, and packets below a branch's minimum, are dropped
     * without notice.
     */
    override fun myDoIOCtrl(handleSession: Int, pIOData: ByteArray) {
        val ioctState = AVIOCtrlHead()
        // Result code reported only by the AUTH_ADMIN_PASSWORD_RESP branch, where it stays 0 on
        // success.
        var nResult = 0
        // A packet shorter than the 16-byte header is ignored before parsing.
        if (pIOData.size < 16) {
            return
        }
        ioctState.setData(pIOData, 0)
        Log.v(TAG, "myDoIOCtrl = " + ioctState.getIOCtrlType())
        val ioctType = ioctState.getIOCtrlType()
        val payloadSize = ioctState.getDataSize()
        // This guards every copy below. The payload size is never negative and never larger than
        // the bytes after the header, so each System.arraycopy of getDataSize() bytes from offset
        // 16 stays inside pIOData. Example: a 40-byte packet allows at most 24 payload bytes, so a
        // header claiming 30 drops the packet.
        if (payloadSize < 0 || payloadSize > pIOData.size - 16) {
            return
        }
        // Reads a little-endian Int from the first four payload bytes as the current camera index.
        // startVideo, stopVideo, the audio requests and manualRecord build their payloads from
        // m_nCurCamIndex.
        if (ioctType == ControlType.PUSH_CAM_INDEX) {
            if (ioctState.getDataSize() >= 4) {
                val camIndex = Packet.byteArrayToInt_Little(pIOData, 16)
                println("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=$camIndex")
                p2pDev!!.m_nCurCamIndex = camIndex
                p2pDev!!.updateAVListenerInfo(P2PDev.STATUS_INFO_CAM_INDEX_FROM_DEV, 0, camIndex)
            }
        } else if (ioctType == ControlType.SET_PASSWORD_RESP) {
            // The first payload byte is the result: zero reports success and any other value
            // reports failure. The raw payload is forwarded before the notification.
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
                if (byData[0] != 0.toByte()) {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_PASSWORD, P2PDev.COMMAND_RESP_FAIL)
                } else {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_PASSWORD, P2PDev.COMMAND_RESP_SUCCESSFUL)
                }
            }
        } else if (ioctType == ControlType.SET_ADMIN_PASSWORD_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
                // Maps the first payload byte: 0 is success, 1 is a wrong admin password, and
                // every other value is a plain failure, including negatives from the signed byte
                // such as 0xFF read as -1.
                val result = byData[0].toInt()
                if (result == 0) {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_SUCCESSFUL)
                } else if (result == 1) {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_FAIL_WRONG_ADMIN_PASSWORD)
                } else {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_SET_ADMIN_PASSWORD, P2PDev.COMMAND_RESP_FAIL)
                }
            }
        } else if (ioctType == ControlType.SET_RVDP_GATE_DOOR_RESP) {
            // Unlike most branches, this one stores the payload without a size check, so even an
            // empty payload is forwarded. Only the notification needs three bytes, and lock values
            // other than 1 or 2 notify nothing.
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ControlType.SET_RVDP_GATE_DOOR_RESP, byData)
            // First byte tells which lock answered, third byte carries the result
            if (byData.size >= 3) {
                val lock = byData[0].toInt()
                if (lock == 1) {
                    // The result byte is passed as a signed Int, so 0xFF arrives as -1.
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_OPEN_DOOR_LOCK_1, byData[2].toInt())
                } else if (lock == 2) {
                    p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_OPEN_DOOR_LOCK_2, byData[2].toInt())
                }
            }
        } else if (ioctType == ControlType.SET_RVDP_MELODY_VOLUME_RESP) {
            // Melody volume and track replies are forwarded with no size check, even when the
            // payload is empty.
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.SET_RVDP_MELODY_TRACK_RESP) {
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.GET_VIDEO_PARAMETER_RESP) {
            // Most branches from here follow one pattern: a minimum payload size for the type,
            // then a copy forwarded under the same type; only the minimum differs, 8 bytes here.
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_VIDEO_BRIGHTNESS_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.LIST_WIFI_AP_RESP) {
            // Wi-Fi list and set replies need only 4 bytes.
            if (ioctState.getDataSize() >= 4) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.SET_WIFI_RESP) {
            if (ioctState.getDataSize() >= 4) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_DETECT_MODE_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_DEVICE_CUSTOM_INFO_RESP || ioctType == ControlType.GET_DEVICE_CUSTOM_INFO_RESP_COMPENSATE) {
            // Both custom-info reply types are forwarded under GET_DEVICE_CUSTOM_INFO_RESP, so a
            // listener waiting for that type also receives the other variant.
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ControlType.GET_DEVICE_CUSTOM_INFO_RESP, byData)
            }
        } else if (ioctType == ControlType.GET_MOTION_DETECT_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_MOTION_SENSITIVITY_RESP) {
            // Motion sensitivity needs just 2 bytes.
            if (ioctState.getDataSize() >= 2) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_EMAIL_RESP) {
            // The email reply must carry at least 264 payload bytes, the largest minimum in this
            // method; shorter replies are dropped without notice.
            if (ioctState.getDataSize() >= 264) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.FORMAT_EXT_STORAGE_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.SEND_FIRMWARE_IMAGE_STATUS_RESP) {
            // Firmware image status needs 40 bytes; the upgrade reply below needs only 8 and logs
            // its size before checking.
            if (ioctState.getDataSize() >= 40) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.UPGRADE_FIRMWARE_RESP) {
            println("IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, datasize=" + ioctState.getDataSize())
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_DEVINFO_RESP) {
            // Needs 56 payload bytes before Ex_IOCTRLDeviceInfoResp parses them. The parsed object
            // replaces p2pDev.stDevInfo and feeds the model string, parseModel and the
            // manual-record flag, which is true only when getTotal() is above zero.
            if (ioctState.getDataSize() >= 56) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.stDevInfo = Ex_IOCTRLDeviceInfoResp()
                p2pDev!!.stDevInfo.setData(byData, 0)
                p2pDev!!.strModelOfDevInfo = p2pDev!!.stDevInfo.getModel()
                p2pDev!!.mParam.parseModel(p2pDev!!.strModelOfDevInfo)
                p2pDev!!.m_bManuRecStatus = p2pDev!!.stDevInfo.getTotal() > 0
                val fwVersion = p2pDev!!.stDevInfo.getFWVersion()
                // The dots are removed so that the firmware version can be compared as a number.
                var versionString = fwVersion.replace(".", "")
                // A four-digit version gets a zero inserted before its last digit
                if (versionString.length == 4) {
                    versionString = versionString.substring(0, 3) + "0" + versionString.substring(
                        3,
                        4
                    )
                }
                val version = versionString.toInt()
                p2pDev!!.b_new_firmware = version >= 10500
                // In the fetchDeviceInfo chain the on/off reply has already created deviceInfo, so
                // this reply adds to it. A GET_DEVINFO reply that arrives without that step
                // creates deviceInfo from this reply alone.
                if (p2pDev!!.deviceInfo == null) {
                    p2pDev!!.deviceInfo = DeviceInfo(p2pDev!!.stDevInfo)
                } else {
                    p2pDev!!.deviceInfo.appendDeviceInfo(p2pDev!!.stDevInfo)
                }
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
                // Success is reported only after deviceInfo has been updated and the packet
                // forwarded, so listeners of COMMAND_RESP_FETCH_DEVICE_INFO can read the new
                // values.
                p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_FETCH_DEVICE_INFO, P2PDev.COMMAND_RESP_SUCCESSFUL)
            }
        } else if (ioctType == ControlType.LIST_EVENT_RESP) {
            // Event list and remove replies need at least 12 bytes, and EVENT_NOTIFY needs 24. All
            // of them are forwarded without being parsed here.
            if (ioctState.getDataSize() <= 0 || ioctState.getDataSize() < 12) {
                return
            }
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 0 + 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            println("LISTEVENT RESP DataSize=" + byData.size)
        } else if (ioctType == ControlType.REMOVE_EVENT_LIST_RESP) {
            if (ioctState.getDataSize() <= 0 || ioctState.getDataSize() < 12) {
                return
            }
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 0 + 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.REMOVE_EVENT_RESP) {
            if (ioctState.getDataSize() <= 0 || ioctState.getDataSize() < 12) {
                return
            }
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 0 + 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.EVENT_NOTIFY) {
            if (ioctState.getDataSize() <= 0 || ioctState.getDataSize() < 24) {
                return
            }
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 0 + 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.PLAYBACK_CONTROL_RESP) {
            if (ioctState.getDataSize() <= 0 || ioctState.getDataSize() < 12) {
                return
            }
            // Ex_IOCTRLPlayRecordResp reads the command and file size directly from pIOData at
            // offset 16, without the payload copy used elsewhere.
            val temp1 = Ex_IOCTRLPlayRecordResp(pIOData, 16)
            val cmd = temp1.getCmd()
            Log.d(
                TAG,
                toString() + ", AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP@" + Integer.toHexString(
                    cmd
                )
            )
            // The command value decides what happens to the download thread. 16 creates and starts
            // a thread sized by getFileSize() if none exists. 20 marks the end and, unless the
            // file is .mp4, calls manuel_stopDownload. 19 always calls manuel_stopDownload. 0 and
            // 4 start a thread or mark the end only for .mp4.
            if (cmd == 16) {
                p2pDev!!.m_bDownloadEnd = false
                // The null check keeps a repeated reply from creating and starting a second thread
                // while one exists.
                if (p2pDev!!.m_threadDownload == null) {
                    p2pDev!!.newThreadDownload(temp1.getFileSize())
                    p2pDev!!.m_threadDownload.start()
                }
            } else if (cmd == 20) {
                // For .mp4 the method returns right after setting m_bDownloadEnd, without calling
                // manuel_stopDownload and without forwarding the reply.
                p2pDev!!.m_bDownloadEnd = true
                if (p2pDev!!.getVideoSubName() == ".mp4") {
                    return
                }
                p2pDev!!.manuel_stopDownload(false)
            } else if (cmd == 19) {
                p2pDev!!.manuel_stopDownload(false)
            } else if (cmd == 0) {
                if (p2pDev!!.getVideoSubName() == ".mp4") {
                    p2pDev!!.m_bDownloadEnd = false
                    if (p2pDev!!.m_threadDownload == null) {
                        p2pDev!!.newThreadDownload(temp1.getFileSize())
                        p2pDev!!.m_threadDownload.start()
                    }
                }
            } else if (cmd == 4) {
                if (p2pDev!!.getVideoSubName() == ".mp4") {
                    p2pDev!!.m_bDownloadEnd = true
                }
            }
            // For .mp4, a reply with command 15 is also kept from listeners; every other case
            // reaches updateRecvIOCtrl with the whole payload.
            if (p2pDev!!.getVideoSubName() == ".mp4" &&
                (cmd == 20 || cmd == 15)
            ) {
                return
            }
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 0 + 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.GET_ON_OFF_VALUE_RESP) {
            if (ioctState.getDataSize() <= 0 || ioctState.getDataSize() < 8) {
                return
            }
            // The on/off flags are copied into p2pDev every time, whether or not a device-info
            // fetch is pending.
            val temp1 = Ex_IOCTRLOnOffValue(pIOData, 16)
            p2pDev!!.m_bEmailAlert = temp1.isEmailAlert
            p2pDev!!.m_bEventNotify = temp1.isEventNotify
            p2pDev!!.m_bAutoDelRec = temp1.isAutoDelRec
            p2pDev!!.m_bSoftAP = temp1.isSoftAP
            p2pDev!!.m_bWifiCtrl = temp1.isWiFiCtrl
            // Clearing the flag before sending limits the chain to one GET_DEVINFO request per
            // fetchDeviceInfo call. deviceInfo is replaced by a new object built from a second
            // parse of the same bytes, which drops any earlier device info.
            if (this.fetchOnOffValueAndDeviceInfo) {
                this.fetchOnOffValueAndDeviceInfo = false
                p2pDev!!.deviceInfo = DeviceInfo(Ex_IOCTRLOnOffValue(pIOData, 16))
                internalFetchDeviceInfo()
            } else {
                // Outside a fetch, listeners get the type with a null payload and must read the
                // values from the p2pDev fields set above.
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), null)
            }
        } else if (ioctType == ControlType.GET_APNS_SERVER_PUSH_RESP) {
            // APNS push settings need a single byte.
            if (ioctState.getDataSize() >= 1) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.AUTH_ADMIN_PASSWORD_RESP) {
            if (ioctState.getDataSize() <= 0 || ioctState.getDataSize() < 8) {
                return
            }
            val data = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, data, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), data)
            // Maps the reply to nResult: a first byte of 0 gives 0; otherwise a second byte of 0
            // gives -2 and any other value gives -5. Example: bytes 01 00 report -2, and bytes 01
            // 03 report -5.
            if (data[0] != 0.toByte()) {
                val error = data[1]
                nResult = if (error.toInt() == 0) {
                    -2
                } else {
                    -5
                }
            }
            p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_AUTH_ADMIN_PASSWORD, nResult)
        } else if (ioctType == ControlType.GET_TIMEZONE_RESP) {
            // The timezone reply requires 16 bytes.
            if (ioctState.getDataSize() >= 16) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_RVDP_SWITCH_STATUS_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_ONET_DEVINFO_RESP) {
            println("P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize=" + ioctState.getDataSize())
            if (ioctState.getDataSize() <= 0 || ioctState.getDataSize() < 32) {
                return
            }
            val data = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 0 + 16, data, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), data)
            val stOnetDevInfoResp = Ex_IOCTRLGetOnetDevInfoResp(data, 0)
            // At three or more active users the device is reported as full; the payload has
            // already been forwarded by then.
            if (stOnetDevInfoResp.getUser_active() >= 3) {
                p2pDev!!.notifyOnCommandRecieved(P2PDev.COMMAND_RESP_LIVE_VIEW_CONNECTION_FULL, 0)
            }
        } else if (ioctType == ControlType.SET_MOTION_MASK_RESP) {
            if (ioctState.getDataSize() >= 16) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_MOTION_MASK_RESP) {
            if (ioctState.getDataSize() >= 16) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.SET_TIMESTAMP_SWITCH_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_TIMESTAMP_SWITCH_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.SET_RF_PAIRING_RESP ||
            ioctType == ControlType.SET_RF_ADD_DEVICE_RESP ||
            ioctType == ControlType.GET_RF_DEVICE_LIST_RESP
        ) {
            // RF pairing, add-device and device-list replies share one branch and need only a
            // non-empty payload.
            if (ioctState.getDataSize() > 0) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.SET_ARM_RESP ||
            ioctType == ControlType.GET_ARM_RESP
        ) {
            // Arm replies need 44 bytes. m_bArmed and bArmedReceived are set before
            // updateRecvIOCtrl is called, so anything reading them from that call sees the new
            // state.
            if (ioctState.getDataSize() >= 44) {
                val data = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, data, 0, ioctState.getDataSize())
                val arm = Ex_IOCTRL_ArmSetting(data)
                p2pDev!!.m_bArmed = arm.getEnable()
                p2pDev!!.bArmedReceived = true
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), data)
            }
        } else if (ioctType == ControlType.GET_AUDIO_SETTING_RESP) {
            if (ioctState.getDataSize() >= 16) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_RVDP_EXTERN_RELAY_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_WIFI_EXTERN_RESP) {
            // The extended Wi-Fi, cloud parameter and door bell replies are forwarded with no size
            // check.
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.GET_CLOUD_LIMIT_RESP) {
            // The cloud-limit payload is copied before its size check, so a reply under 8 bytes is
            // copied and then dropped.
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
            if (byData.size >= 8) {
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_CLOUD_PARM_RESP) {
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.EXTERN_GPIO_CTRL_RESP) {
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.GET_RVDP_DOOR_BELL_RESP || ioctType == ControlType.SET_RVDP_DOOR_BELL_RESP) {
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.SET_WIFI_EXTERN_RESP) {
            val byData = ByteArray(ioctState.getDataSize())
            System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
            p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
        } else if (ioctType == ControlType.GET_LIGHTING_SETTING_RESP) {
            // Lighting replies need only a non-empty payload.
            if (ioctState.getDataSize() > 0) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        } else if (ioctType == ControlType.SIREN_GET_STATUS_RESP) {
            // Siren status needs 8 bytes.
            if (ioctState.getDataSize() >= 8) {
                val byData = ByteArray(ioctState.getDataSize())
                System.arraycopy(pIOData, 16, byData, 0, ioctState.getDataSize())
                p2pDev!!.updateRecvIOCtrl(ioctState.getIOCtrlType(), byData)
            }
        }
    }

    /**
     * Delegates to p2pDev.startAV with cancelOtherVisitorCalling passed as 1 or 0, and returns 0
     * whatever startAV does.
     */
    override fun startLiveViewStream(
        channel: Int,
        videoOn: Boolean,
        audioOn: Boolean,
        cancelOtherVisitorCalling: Boolean
    ): Int {
        p2pDev!!.startAV(
            1, 0, channel, 0L,
            if (cancelOtherVisitorCalling) 1 else 0, audioOn
        )
        return 0
    }

    /**
     * Returns 0 after stopAV, whatever stopAV does.
     */
    override fun stopLiveViewStream(): Int {
        p2pDev!!.stopAV()
        return 0
    }

    /**
     * Builds the stream payload from m_nCurCamIndex, which PUSH_CAM_INDEX replies update, and
     * returns the result of sendIOCtrl_outer.
     */
    override fun startVideo(): Int {
        val byData = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_START, data, data.size)
    }

    /**
     * Sends the same request as startVideo(), with resolution and callAnswer added to the payload.
     */
    override fun startVideo(resolution: Int, callAnswer: Int): Int {
        val byData = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex, resolution, callAnswer)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_START, data, data.size)
    }

    override fun stopVideo(): Int {
        val byData = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_STOP, data, data.size)
    }

    /**
     * Always uses camera 0, with 2 in the resolution position and 0 for callAnswer, whatever
     * m_nCurCamIndex is.
     */
    override fun startGetOnePicture(): Int {
        val byData = Ex_IOCTRLAVStream(0, 2, 0)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_START, data, data.size)
    }

    /**
     * Sends VIDEO_STOP for camera 0, the camera that startGetOnePicture() uses.
     */
    override fun stopGetOnePicture(): Int {
        val data = Ex_IOCTRLAVStream(0).getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.VIDEO_STOP, data, data.size)
    }

    /**
     * Audio start and stop both target m_nCurCamIndex.
     */
    override fun startAudio(): Int {
        val byData = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.AUDIO_START, data, data.size)
    }

    override fun stopAudio(): Int {
        val byData = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.AUDIO_STOP, data, data.size)
    }

    /**
     * The payload is built from audioOutputMode, in the position the other requests fill with the
     * camera index.
     */
    override fun startIntercom(audioOutputMode: Int): Int {
        val byData = Ex_IOCTRLAVStream(audioOutputMode)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.SPEAKER_START, data, data.size)
    }

    /**
     * The stop request carries m_nCurCamIndex, unlike startIntercom.
     */
    override fun stopIntercom(): Int {
        val byData = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(ControlType.SPEAKER_STOP, data, data.size)
    }

    override fun syncDateTime(): Int {
        // getTimeInMillis counts from the epoch, so the zone given to Calendar does not change the
        // value. Dividing by 1000 truncates, so 5,999 ms becomes 5 seconds, which is packed
        // little-endian.
        val now = Calendar.getInstance(TimeZone.getTimeZone("gmt"))
        val temp = Packet.longToByteArray_Little(now.getTimeInMillis()/1000)
        return p2pDev!!.sendIOCtrl_outer(ControlType.PUSH_APP_UTC_TIME, temp, temp.size)
    }

    override fun manualRecord(): Int {
        val byData = Ex_IOCTRLAVStream(p2pDev!!.m_nCurCamIndex)
        val data = byData.getBytes()
        return p2pDev!!.sendIOCtrl_outer(
            ControlType.MANU_REC_START,
            data,
            data.size
        )
    }

    override fun openDoorLock1(adminPassword: String): Int {
        return openDoorLock(1, adminPassword)
    }

    override fun openDoorLock2(adminPassword: String): Int {
        return openDoorLock(2, adminPassword)
    }

    /**
     * Request layout: byte 0 is the lock index, bytes 1 to 7 stay zero, and the password starts at
     * byte 8 and is cut at 16 bytes. Example: "1234" fills bytes 8 to 11, and a 20-byte password
     * keeps only its first 16 bytes. toByteArray uses UTF-8, so the limits count bytes, not
     * characters.
     */
    private fun openDoorLock(index: Int, adminPassword: String): Int {
        val temp = adminPassword.toByteArray()
        val data = ByteArray(INT_PSW_TRAN_LENTH)
        java.util.Arrays.fill(data, 0.toByte())
        data[0] = index.toByte()
        System.arraycopy(
            temp, 0, data, 8, if (temp.size > INT_PSW_MAX_LENTH) INT_PSW_MAX_LENTH else temp.size
        )
        return p2pDev!!.sendIOCtrl_outer(ControlType.SET_RVDP_GATE_DOOR_REQ, data, data.size)
    }

    /**
     * The old password goes in bytes 0 to 31 and the new one in bytes 32 to 63, each cut at 32
     * bytes and zero-padded. A 20-character password of two-byte UTF-8 characters is 40 bytes, so
     * only its first 16 characters are kept.
     */
    override fun setAdminPassword(oldPwd: String, newPwd: String): Int {
        val dest = ByteArray(64)
        java.util.Arrays.fill(dest, 0.toByte())
        var temp = oldPwd.toByteArray()
        System.arraycopy(temp, 0, dest, 0, if (temp.size > 32) 32 else temp.size)
        temp = newPwd.toByteArray()
        System.arraycopy(temp, 0, dest, 32, if (temp.size > 32) 32 else temp.size)
        return p2pDev!!.sendIOCtrl_outer(ControlType.SET_ADMIN_PASSWORD_REQ, dest, dest.size)
    }

    /**
     * The password goes in the first 32 of 40 bytes, and the last 8 always stay zero. The reply
     * arrives as AUTH_ADMIN_PASSWORD_RESP and is mapped to 0, -2 or -5 in myDoIOCtrl.
     */
    override fun authAdminPassword(adminPassword: String): Int {
        val byData = adminPassword.toByteArray()
        val dest = ByteArray(40)
        java.util.Arrays.fill(dest, 0.toByte())
        System.arraycopy(
            byData, 0, dest, 0, if (byData.size > 32) 32 else byData.size
        )
        return p2pDev!!.sendIOCtrl_outer(ControlType.AUTH_ADMIN_PASSWORD_REQ, dest, dest.size)
    }

    /**
     * Asks for every event type on the channel between startTime and endTime; the reply arrives as
     * LIST_EVENT_RESP.
     */
    override fun fetchEventList(channel: Int, startTime: Long, endTime: Long): Int {
        val byData = Ex_IOCTRLListEventReq.parseConent(
            channel, startTime, endTime, EventList.EVENT_ALL, 0.toByte()
        )
        return p2pDev!!.sendIOCtrl_outer(ControlType.LIST_EVENT_REQ, byData, byData.size)
    }

    /**
     * The reply arrives as REMOVE_EVENT_RESP and is forwarded only when it has at least 12 bytes.
     */
    override fun deleteEvent(channel: Int, utcTime: Long, eventType: Int, photoNumber: Int): Int {

        val data = Ex_IOCTRLRemoveEventReq.parseConent(channel, utcTime, eventType.toByte(), photoNumber)
        return p2pDev!!.sendIOCtrl_outer(ControlType.REMOVE_EVENT_REQ, data, data.size)
    }

    /**
     * Starts the transfer through startAV with the channel and time, then returns 0. The
     * PLAYBACK_CONTROL_RESP branch of myDoIOCtrl starts and stops the download thread for it.
     */
    override fun downloadEvent(channel: Int, utcTime: Long, eventType: Int, photoNumber: Int): Int {
        p2pDev!!.startAV(3, channel, utcTime)
        return 0
    }

    /**
     * First step of the device-info chain. The flag must be set before the request goes out so
     * that the on/off reply is routed into the chain. The return value comes from the on/off
     * request only, not from the later GET_DEVINFO request.
     */
    override fun fetchDeviceInfo(): Int {
        this.fetchOnOffValueAndDeviceInfo = true
        return internalFetchOnOffValue()
    }

    override fun fetchNetworkExtendInfo(): Int {
        return internalFetchNetworkExtendInfo()
    }

    /**
     * Sends the request with no payload.
     */
    private fun internalFetchOnOffValue(): Int {
        return p2pDev!!.sendIOCtrl_outer(ControlType.GET_ON_OFF_VALUE_REQ, null, 0)
    }

    /**
     * Sends four zero bytes as the payload.
     */
    protected fun internalFetchDeviceInfo(): Int {
        val byData = ByteArray(4)
        java.util.Arrays.fill(byData, 0.toByte())
        return p2pDev!!.sendIOCtrl_outer(ControlType.GET_DEVINFO_REQ, byData, byData.size)
    }

    /**
     * Sends 128 zero bytes as the payload.
     */
    protected fun internalFetchNetworkExtendInfo(): Int {
        val data = ByteArray(128)
        java.util.Arrays.fill(data, 0.toByte())
        return p2pDev!!.sendIOCtrl_outer(ControlType.NETWORK_EXTEND_INFO, data, data.size)
    }

    /**
     * Sends DOWNLOAD_CANCEL through sendIOCtrl_download only for a manual cancel; otherwise it
     * returns 0 without sending anything.
     */
    override fun stopDownload(manualCancel: Boolean): Int {
        var nResult = 0
        if (manualCancel) {
            nResult = p2pDev!!.sendIOCtrl_download(Record.getDOWNLOAD_CANCEL())
        }
        return nResult
    }

    /**
     * This method and the six below return -1 and send nothing; a subclass has to override them to
     * handle these requests.
     */
    override fun openOptexDILock(index: Int, adminPassword: String): Int {
        return -1
    }

    override fun deleteOptexDIDevice(index: Int): Int {
        return -1
    }

    override fun setOptexDIName(index: Int, name: String): Int {
        return -1
    }

    override fun setOptexDIRelayTime(index: Int, relayTime: Int): Int {
        return -1
    }

    override fun fetchOptexDoorChimeInfo(): Int {
        return -1
    }

    override fun startOptexDIPairing(): Int {
        return -1
    }

    override fun setOptexDoorChimeRingtone(track: Int): Int {
        return -1
    }
}
