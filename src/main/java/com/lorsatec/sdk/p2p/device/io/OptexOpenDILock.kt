/*
 * Reads a lock reply holding the device index and return status from bytes 0 and 1, and builds a
 * 40-byte open request.
 */
package com.lorsatec.sdk.p2p.device.io

class OptexOpenDILock(src: ByteArray) {
    var deviceIndex: Int = 0
    var returnStatus: Int = 0

    init {
        deviceIndex = (src[0].toInt())
        returnStatus = (src[1].toInt())
    }

    companion object {
        private var LENGTH = 40

        fun getLENGTH(): Int {
            return LENGTH
        }

        fun toBytes(index: Int, adminPassword: String): ByteArray {
            val bytes = ByteArray(this.getLENGTH())
            var nLocation = 0
            bytes.fill(0)
            bytes[nLocation++] = index.toByte()
            nLocation += 7
            // The password bytes, in the platform default charset, start at byte 8 after the index
            // byte and seven zero bytes; every byte after them stays zero.
            val byteAdminPassword = adminPassword.toByteArray()
            System.arraycopy(byteAdminPassword, 0, bytes, nLocation, byteAdminPassword.size)
            return bytes
        }
    }
}
