package com.lorsatec.sdk.general

class ByteArrayConvert {
    companion object {
        /**
         * Scans from srcPos for at most length bytes and cuts at the first NUL. Example: bytes
         * 'A','B',0,'C' with length 4 give "AB".
         */
        fun toString(src: ByteArray, srcPos: Int, length: Int): String {
            val tempBytes = ByteArray(length)
            System.arraycopy(src, srcPos, tempBytes, 0, length)
            // Stop at the first NUL byte, or at the end of the copied range
            var valideLen = 0
            while (valideLen < length && tempBytes[valideLen].toInt() != 0) {
                valideLen++
            }
            return String(tempBytes, 0, valideLen)
        }
    }
}
