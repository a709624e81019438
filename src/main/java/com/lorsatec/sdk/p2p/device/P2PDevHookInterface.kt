/*
 * Declares callbacks that a P2P device implements for authentication, connection stages, IO
 * control data and releasing resources.
 */
package com.lorsatec.sdk.p2p.device

interface P2PDevHookInterface {
    fun myDoAuth(
        handleSession: Int,
        pIOData: ByteArray
    )

    fun myDoConnectBeforeCheck()

    fun myDoConnectAfterConnected()

    fun releaseResources()

    fun myDoIOCtrl(
        handleSession: Int,
        pIOData: ByteArray
    ) //IOCtrl
}
