/*
 * Parses a door chime status block: mode, tracks and volume come from the first three bytes of an
 * 8-byte header, followed by eight 40-byte RF device records. A record counts as present when its
 * serial byte is nonzero. UI positions number only the present records, in slot order. The lookup
 * methods translate between those positions and each record's own index byte.
 */
package com.lorsatec.sdk.p2p.device.io

class OptexDoorChimeInfo {
    var mode: Int = 0
    var tracks: Int = 0
    var volume: Int = 0
    private var rfDevice: Array<OptexRfDeviceInfo?>

    constructor(data: ByteArray) {
        mode = data.get(0).toInt() and 0xff
        tracks = data.get(1).toInt() and 0xff
        volume = data.get(2).toInt() and 0xff

        // RF device records follow the 8-byte header
        rfDevice = arrayOfNulls<OptexRfDeviceInfo>(RF_MAX_COUNT)
        for (i in 0 until RF_MAX_COUNT) {
            // Record i starts at byte 8 + i * 40, so the block spans 328 bytes, which is the value
            // getLENGTH() returns.
            rfDevice[i] = OptexRfDeviceInfo(data, 8 + i * OptexRfDeviceInfo.getLENGTH())
        }
    }

    val validRfDeviceCount: Int
        get() {
            var count = 0
            for (i in 0 until RF_MAX_COUNT) {
                if (rfDevice[i]!!.deviceSN != 0) {
                    count++
                }
            }
            return count
        }

    /**
     * Position 0 is the first present slot; for example, with slots 0 and 2 empty, position 1
     * yields slot 3. A negative or out-of-range position yields null.
     */
    private fun getDiInfo(position: Int): OptexRfDeviceInfo? {
        var info: OptexRfDeviceInfo? = null
        var pos = -1
        for (i in 0 until RF_MAX_COUNT) {
            val di: OptexRfDeviceInfo? = rfDevice[i]
            if (di!!.deviceSN != 0) {
                pos++
                if (pos == position) {
                    info = rfDevice[i]
                    break
                }
            }
        }
        return info
    }

    //給UI的
    val dINameStringArry: Array<String?>
        get() {
            val names = arrayOfNulls<String>(validRfDeviceCount)
            var pos = 0
            for (i in rfDevice.indices) {
                if (rfDevice[i]!!.deviceSN != 0) {
                    names[pos++] = rfDevice[i]!!.deviceName
                }
            }
            return names
        }

    fun getDoorChimeIndex(position: Int): Int {
        // Returns -1 when no present record sits at that position; the serial and name getters
        // fall back the same way, with the name falling back to the text "null".
        var index = -1
        if (getDiInfo(position) != null) {
            index = getDiInfo(position)!!.deviceIndex
        }
        return index
    }

    fun getDoorChimeSn(position: Int): Int {
        var sn = -1
        if (getDiInfo(position) != null) {
            sn = getDiInfo(position)!!.deviceSN
        }
        return sn
    }

    fun getDoorChimeName(position: Int): String {
        var name = "null"
        if (getDiInfo(position) != null) {
            name = getDiInfo(position)!!.deviceName
        }
        return name
    }

    fun checkUnlockIndex(unlockIndex: Int): Int {
        var index = unlockIndex
        // Returns -1 when no device is present or the matching record's duration is 0 or missing;
        // otherwise the index passes through unchanged.
        if (validRfDeviceCount <= 0 || getDoorChimeDuration(unlockIndex) <= 0) {
            index = -1
        }
        return index
    }

    //給device使用
    fun getDoorChimeDuration(unlockIndex: Int): Int {
        var duration = -1
        for (i in 0 until RF_MAX_COUNT) {
            if (rfDevice[i]!!.deviceSN != 0) {
                if (rfDevice[i]!!.deviceIndex == unlockIndex) {
                    duration = rfDevice[i]!!.deviceDuration
                    break
                }
            }
        }
        return duration
    }

    //UI的position位置
    fun getUnlockPosition(unlockIndex: Int): Int {
        var pos = -1
        var find = false
        for (i in 0 until RF_MAX_COUNT) {
            if (rfDevice[i]!!.deviceSN != 0) {
                pos++
                if (rfDevice[i]!!.deviceIndex == unlockIndex) {
                    find = true
                    break
                }
            }
        }
        // Works as the inverse of getDiInfo; an index with no matching record comes back unchanged
        // rather than as -1.
        return if (find) pos else unlockIndex
    }

    companion object {
        const val RF_MAX_COUNT = 8

        private var LENGTH = 8 + OptexRfDeviceInfo.getLENGTH() * OptexDoorChimeInfo.RF_MAX_COUNT
        fun getLENGTH(): Int {
            return LENGTH
        }
    }
}
