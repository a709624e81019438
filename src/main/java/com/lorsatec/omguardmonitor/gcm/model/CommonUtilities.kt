package com.lorsatec.omguardmonitor.gcm.model

/**
 * These const values are inlined into callers, so any change needs the callers recompiled.
 */
class CommonUtilities {

    companion object {
        /**
         * Sender ID of the push messaging project
         */
    const val SENDER_ID = "YOUR_SENDER_ID"

    /**
     *  Push server URL
     */
    const val SERVER_URL = "http://push-server.example"
    }
}
