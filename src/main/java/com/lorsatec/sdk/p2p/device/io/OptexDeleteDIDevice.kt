/*
 * Decodes a delete-device reply as an index byte followed by a result byte, and builds the 8-byte
 * request.
 */
package com.lorsatec.sdk.p2p.device.io

class OptexDeleteDIDevice {
    var result = 0
    var deviceIndex = 0

    constructor(src: ByteArray) {
        deviceIndex = src[0].toInt()
        result = src[1].toInt()
    }

    companion object {
        var LENGTH = 8
            private set

        fun toBytes(index: Int): ByteArray {
            var tmpIndexBuf = ByteArray(LENGTH)
            tmpIndexBuf.fill(0x00)
            // Keeps only the low 8 bits of index, so 258 becomes 2.
            tmpIndexBuf[0] = index.toByte()
            return tmpIndexBuf

        }
    }
}
