/*
 * Holds an external power reply, with the mode in byte 0 to compare against the mode constants and
 * the battery level in byte 1; toBytes builds an 8-byte request carrying only the index in byte 0.
 */
package com.lorsatec.sdk.p2p.device.io

class OptexExtPowerStatus(src: ByteArray) {
    var batteryMode: Int = 0
    var batteryLevel: Int = 0

    init {
        batteryMode = (src[0].toInt())
        batteryLevel = (src[1].toInt())
    }

    companion object {
        const val BATTERY_MODE: Int = 0
        const val DC_MODE: Int = 1
        const val USB_CHARGING_MODE: Int = 2
        const val BATTERY_FULL_CHARGED: Int = 3

        private var LENGTH = 8
        fun getLENGTH(): Int {
            return LENGTH
        }

        fun toBytes(index: Int): ByteArray {
            val bytes = ByteArray(getLENGTH())
            bytes.fill(0)
            bytes[0] = index.toByte()
            return bytes
        }
    }
}
