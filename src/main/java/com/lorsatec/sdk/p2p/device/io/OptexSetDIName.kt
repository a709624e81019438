/*
 * Reads and writes a 40-byte device name message, with the index in byte 0 and a 32-byte name
 * starting at byte 8.
 */
package com.lorsatec.sdk.p2p.device.io

import com.lorsatec.sdk.general.ByteArrayConvert
import java.io.UnsupportedEncodingException

class OptexSetDIName(src: ByteArray) {
    var deviceIndex: Int = 0
    var deviceName: String? = ""

    init {
        deviceIndex = (src[0].toInt())

        deviceName = ByteArrayConvert.toString(src, 8, DI_NAME_LENGTH)
    }

    companion object {
        private var LENGTH = 40
        fun getLENGTH(): Int {
            return LENGTH
        }
        private var DI_NAME_LENGTH: Int = 32

        fun toBytes(index: Int, name: String): ByteArray {
            val bytes = ByteArray(getLENGTH())
            bytes.fill(0)
            var nLocation = 0
            bytes[nLocation++] = index.toByte()
            nLocation += 7
            try {
                // Encodes the name as UTF-8 and copies at most 32 bytes, so a longer name is cut
                // off, possibly in the middle of a multi-byte character; a shorter name leaves
                // zero bytes after it.
                val byteName = name.toByteArray(charset("UTF-8"))
                System.arraycopy(byteName, 0, bytes, nLocation, minOf(byteName.size, DI_NAME_LENGTH))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            return bytes
        }
    }
}
