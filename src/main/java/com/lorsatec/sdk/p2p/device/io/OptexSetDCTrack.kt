/*
 * Reads a track number from byte 0 of a reply; toBytes builds an 8-byte request with the track in
 * byte 0 and zeros after it.
 */
package com.lorsatec.sdk.p2p.device.io

class OptexSetDCTrack(src: ByteArray) {
    var track: Int = 0

    init {
        track = (src[0].toInt())
    }

    companion object {
        private var LENGTH = 8

        fun getLENGTH(): Int {
            return LENGTH
        }

        fun toBytes(track: Int): ByteArray {
            val bytes = ByteArray(getLENGTH())
            bytes.fill(0)
            var nLocation = 0
            bytes[nLocation++] = track.toByte()
            return bytes
        }
    }
}
