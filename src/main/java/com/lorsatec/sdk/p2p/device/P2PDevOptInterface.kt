/*
 * Declares the operations that callers can request from a device. These cover Optex DI and door
 * chime settings, date sync, device-info and event-list fetches, audio, intercom, video and
 * live-view streaming, event download and deletion, door locks, manual recording and admin
 * password changes. Every method returns an Int whose meaning is set by the implementation.
 */
package com.lorsatec.sdk.p2p.device

interface P2PDevOptInterface {
    fun setOptexDIRelayTime (index: Int, relayTime: Int) : Int

    fun setOptexDIName (index: Int, name: String) : Int

    fun syncDateTime () : Int

    fun fetchNetworkExtendInfo() : Int

    fun fetchDeviceInfo() : Int

    fun fetchEventList(channel: Int, startTime: Long, endTime: Long) : Int

    fun fetchOptexDoorChimeInfo() : Int

    fun authAdminPassword (adminPassword: String) : Int

    fun startGetOnePicture () : Int

    fun stopGetOnePicture () : Int

    fun startAudio () : Int

    fun stopAudio () : Int

    fun startIntercom (audioOutputMode: Int) : Int

    fun stopIntercom () : Int

    fun startVideo () : Int

    /**
     * Overload of the no-argument startVideo that also takes a resolution and a callAnswer value.
     */
    fun startVideo (resolution:Int, callAnswer:Int) : Int

    fun stopVideo () : Int

    fun downloadEvent(channel: Int, utcTime: Long, eventType: Int, photoNumber: Int): Int

    /**
     * Takes the same four values as downloadEvent, and EventInfo carries fields with the same
     * names.
     */
    fun deleteEvent(channel: Int, utcTime: Long, eventType: Int, photoNumber: Int): Int

    fun stopDownload(manualCancel: Boolean) : Int

    fun openDoorLock1 (adminPassword: String): Int

    fun openDoorLock2 (adminPassword: String): Int

    fun startLiveViewStream (channel: Int, videoOn: Boolean, audioOn: Boolean, cancelOtherVisitorCalling: Boolean): Int

    fun stopLiveViewStream (): Int

    fun manualRecord (): Int

    fun setAdminPassword (oldPassword: String, newPassword: String) : Int

    fun startOptexDIPairing() : Int

    fun deleteOptexDIDevice(index: Int): Int

    fun openOptexDILock(index: Int, adminPassword: String): Int

    fun setOptexDoorChimeRingtone(track: Int): Int
}
