/*
 * Decodes one 40-byte RF device record at a given offset: index, serial and duration are read as
 * unsigned values from its first three bytes, then a 32-byte name follows the 8-byte header.
 */
package com.lorsatec.sdk.p2p.device.io

import com.lorsatec.sdk.general.ByteArrayConvert

class OptexRfDeviceInfo {
    var deviceIndex: Int = 0
    var deviceSN: Int = 0
    var deviceDuration: Int = 0
    var deviceName: String = ""

    constructor(data: ByteArray) {
        setupParameter(data, 0)
    }

    constructor(data: ByteArray, srcPos: Int) {
        setupParameter(data, srcPos)
    }

    private fun setupParameter(data: ByteArray, srcPos: Int) {
        var pos = srcPos
        deviceIndex = data.get(pos + 0).toInt() and 0xff
        deviceSN = data.get(pos + 1).toInt() and 0xff
        deviceDuration = data.get(pos + 2).toInt() and 0xff
        // Skips the rest of the header so that the name starts at srcPos + 8.
        pos+=8
        deviceName = ByteArrayConvert.toString(data, pos, DEVICE_NAME_LENGTH)
    }

    companion object {
        private var DEVICE_NAME_LENGTH: Int = 32

        private var LENGTH: Int = 8 + DEVICE_NAME_LENGTH
        fun getLENGTH(): Int {
            return LENGTH
        }
    }
}
