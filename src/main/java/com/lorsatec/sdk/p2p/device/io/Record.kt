/*
 * Holds only the download-cancel code, 19, which is read through getDOWNLOAD_CANCEL.
 */
package com.lorsatec.sdk.p2p.device.io

class Record {
    companion object {
        private var DOWNLOAD_CANCEL = 19
        fun getDOWNLOAD_CANCEL(): Int {
            return DOWNLOAD_CANCEL
        }
    }
}
