/*
 * Checks a device name and id and returns one of the integer codes in its companion. The
 * constructor stores the inputs and builds a hyphenated form of the id once. check runs the checks
 * on the caller's thread, while execute runs them on a new thread and hands the code to a callback
 * there. Engineer mode and the id filter resources are read during the support check, so set them
 * before either call.
 */
package com.lorsatec.omguardmonitor.gcm.model

import android.content.Context
import java.util.Locale

class DeviceVerifyManager {

    private var context: Context? = null
    var deviceName: String? = null
        private set
    private var deviceId: String? = null
    var formatedDeviceId: String? = null
        private set
    var deviceSecurityCode: String? = null
        private set
    private var sampleDeviceIdFilterRawId: Int? = null
    private var massProductDeviceIdFilterRawId: Int? = null
    /**
     * Prefixes that are rejected when no filter resources are set; each is matched
     * case-insensitively against the start of the hyphenated id.
     */
    private val blackList = arrayOf("CGAG", "AHAD", "CGAU", "CGSF")
    private var engineerMode: Boolean = false

    private constructor()

    constructor(context: Context, deviceName: String, deviceId: String, deviceSecurityCode: String) {
        this.context = context
        this.deviceName = deviceName
        this.deviceId = deviceId
        this.formatedDeviceId = covertFormatedDeviceId(deviceId)
        this.deviceSecurityCode = deviceSecurityCode
    }

    // Inserts a '-' wherever the id switches between letters and digits
    private fun covertFormatedDeviceId(deviceId: String?): String {




        if (deviceId == null) {
            return ""
        }
        val deviceIdWithoutHyphen = deviceId.replace("-", "")

        // Uppercasing first lets lowercase letters count as A to Z; any byte outside A to Z and 0
        // to 9 stops the scan and drops the rest of the id.
        val byteArray = deviceIdWithoutHyphen.toUpperCase(Locale.US).toByteArray()
        val stringBuffer = StringBuffer("")
        // The flag is true at the start and after a letter, so a digit in either case gets a '-'
        // before it: ABCD123456EFGHI becomes ABCD-123456-EFGHI, and an id that starts with a digit
        // gets a leading '-'.
        var isPreviousNumeric = true
        for (b in byteArray) {
            if (b == 0.toByte()) {
            // end of byte array
                break

            } else if (b >= 65 && b <= 90) {
                if (!isPreviousNumeric) {
                    // A ~ Z
                    isPreviousNumeric = true
                    stringBuffer.append('-')
                }
            } else if (b >= 48 && b <= 57) {
                if (isPreviousNumeric) {
                    isPreviousNumeric = false
                    stringBuffer.append('-')
                }
            } else {
                // other string
                break
            }

            stringBuffer.append(b.toChar())
        }
        return stringBuffer.toString()
    }

    fun setEngineerMode(engineerMode: Boolean) {
        this.engineerMode = engineerMode
    }

    fun addDeviceIdFilter(sampleDeviceIdFilterRawId: Int, massProductDeviceIdFilterRawId: Int) {
        this.sampleDeviceIdFilterRawId = sampleDeviceIdFilterRawId
        this.massProductDeviceIdFilterRawId = massProductDeviceIdFilterRawId
    }


    fun check(): Int {
        return verifyDevice()
    }

    fun execute(callback: (Int) -> Unit) {

        // The callback is invoked on this new thread, not the caller's thread.
        val background = Thread(Runnable {
            val result = verifyDevice()
            callback(result)
        })
        background.start()
    }

    private fun verifyDevice(): Int {
        var err: Int = 0


        try {
            // The name is checked before the id, so an empty name reports -1 even when the id is
            // also bad.
            checkDeviceName()
            checkDeviceId()
        } catch (e: Exception) {

            // Each check throws with its failure code as the message, and that code is parsed back
            // here: an invalid id throws "-4" and -4 is returned.
            err = Integer.valueOf(e.message)
            return err
        }



        return RESULT_SUCCESSFUL
    }

    private fun checkDeviceName() {


        if (this!!.deviceName == null || this!!.deviceName!!.length == 0) {
            throw Exception((RESULT_FAIL_DEVICE_NAME_EMPTY).toString())
        }

    }

    private fun checkDeviceId() {
        // Length is measured on the raw id with its hyphens, while the later checks use the
        // hyphenated form.
        if (this!!.deviceId == null || this!!.deviceId!!.length == 0)
            throw Exception((RESULT_FAIL_DEVICE_ID_EMPTY).toString())
        else if (this!!.deviceId!!.length < 15)
            throw Exception((RESULT_FAIL_DEVICE_ID_LESS_THAN_15).toString())
        else if (!isValidDeviceId())
            throw Exception((RESULT_FAIL_DEVICE_ID_INVALID).toString())
        else if (!isSupportedDeviceId())
            throw Exception((RESULT_FAIL_DEVICE_ID_NOT_SUPPORT).toString())
    }

    private fun isValidDeviceId(): Boolean {
        // device id check
        val ids = formatedDeviceId!!.split("-".toRegex()).toTypedArray()
        if (ids.size != 3)
            return false
        else if (ids[0].length != 4)
            return false
        else if (ids[1].length != 6)
            return false
        else if (ids[2].length != 5)
            return false
        return true
    }

    private fun isSupportedDeviceId(): Boolean {

        if(engineerMode) {
            return true
        }


        // With no filter resources, an id passes unless it starts with a blacklisted prefix; after
        // addDeviceIdFilter, it must start with an entry of either string array.
        return if (sampleDeviceIdFilterRawId == null && massProductDeviceIdFilterRawId == null) {
            filterByBlackList()

        } else {
            filterByWhiteList()
        }
    }

    private fun filterByBlackList(): Boolean {
        return !isExistInList(blackList)
    }

    private fun filterByWhiteList(): Boolean {
        return isExistInList(context!!.resources.getStringArray(sampleDeviceIdFilterRawId!!)) || isExistInList(context!!.resources.getStringArray(massProductDeviceIdFilterRawId!!))
    }

    private fun isExistInList(items: Array<String>): Boolean {
        for (sample in items) {
            if (formatedDeviceId!!.startsWith(sample, true))
                return true
        }
        return false
    }

    private fun checkDeviceSecurityCode() {
        if (this!!.deviceSecurityCode == null || this!!.deviceSecurityCode!!.length == 0)
            throw Exception((RESULT_FAIL_DEVICE_SECURITY_CODE_EMPTY).toString())
    }

    companion object {

        const val RESULT_SUCCESSFUL = 0

        const val RESULT_FAIL_UNKNOWN = -99
        const val RESULT_FAIL_DEVICE_NAME_EMPTY = -1
        const val RESULT_FAIL_DEVICE_ID_EMPTY = -2
        const val RESULT_FAIL_DEVICE_ID_LESS_THAN_15 = -3
        const val RESULT_FAIL_DEVICE_ID_INVALID = -4
        const val RESULT_FAIL_DEVICE_ID_NOT_SUPPORT = -5
        const val RESULT_FAIL_DEVICE_SECURITY_CODE_EMPTY = -6
    }
}
