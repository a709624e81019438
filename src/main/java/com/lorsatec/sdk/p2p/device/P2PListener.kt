/*
 * Receives device status updates and incoming commands, each tagged with a Long id.
 */
package com.lorsatec.sdk.p2p.device

interface P2PListener {
    fun onStatusUpdated(id:Long, status: Int, data: Any?, obj: Any?)

    fun onCommandRecieved(id: Long, commandCode: Int, data: Any?, obj: Any?)
}
