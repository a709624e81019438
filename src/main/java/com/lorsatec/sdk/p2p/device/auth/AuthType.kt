/*
 * Holds integer codes for authentication states: unknown, request, response, success and failure.
 */
package com.lorsatec.sdk.p2p.device.auth

class AuthType {
    companion object{
        val AUTH_TYPE_UNKNOWN = 0
        var AUTH_TYPE_REQ = 1
            private set
        var AUTH_TYPE_RESP = 2
            private set
        var AUTH_TYPE_OK = 3
            private set
        var AUTH_TYPE_FAILED = 4
            private set
    }
}
