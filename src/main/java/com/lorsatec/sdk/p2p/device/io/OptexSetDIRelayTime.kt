/*
 * Reads a relay time reply and builds an 8-byte request; both carry the device index in byte 0 and
 * the relay time in byte 1.
 */
package com.lorsatec.sdk.p2p.device.io

class OptexSetDIRelayTime(src: ByteArray) {
    var deviceIndex: Int = 0
    var deviceRelayTime: Int = 0

    init {
        deviceIndex = (src[0].toInt())
        deviceRelayTime = (src[1].toInt())
    }

    companion object {
        private var LENGTH = 8

        fun getLENGTH(): Int {
            return LENGTH
        }

        fun toBytes(index: Int, relayTime: Int): ByteArray {
            val bytes = ByteArray(getLENGTH())
            bytes.fill(0)
            var nLocation = 0
            bytes[nLocation++] = index.toByte()
            // toByte keeps only the low 8 bits, so a relay time of 300 is sent as 44.
            bytes[nLocation++] = relayTime.toByte()
            return bytes
        }
    }
}
