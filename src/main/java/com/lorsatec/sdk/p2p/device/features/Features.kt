/*
 * Answers device capability questions using flags of the ModelHelperSDK held in gmParam. Each
 * check reads one flag and returns false when gmParam is null. The results therefore depend on
 * which constructor built the object, or on gmParam being assigned afterwards.
 */
package com.lorsatec.sdk.p2p.device.features

import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorCamDeviceInfoResp
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK

class Features {
    /**
     * Only the Ex_IOCTRLDeviceInfoResp constructor sets this.
     */
    var gmDeviceInfo:Ex_IOCTRLDeviceInfoResp? = null
    /**
     * Only the Ex_IOCTRLSensorCamDeviceInfoResp constructor sets this.
     */
    var ovDeviceInfo:Ex_IOCTRLSensorCamDeviceInfoResp? = null
    /**
     * Source of every capability flag. It is public and mutable, so assigning it after
     * construction changes every answer.
     */
    var gmParam:ModelHelperSDK? = null

    constructor(deviceModel: String) {
    }

    constructor(gmDeviceInfo: Ex_IOCTRLDeviceInfoResp) {
        this.gmDeviceInfo = gmDeviceInfo
        // The also block runs parseModel on the new helper before assignment, so gmParam never
        // holds an unparsed helper.
        this.gmParam = ModelHelperSDK().also { it.parseModel(gmDeviceInfo.model) }
    }

    constructor(ovDeviceInfo: Ex_IOCTRLSensorCamDeviceInfoResp) {
        // gmParam stays null here, so every check on an object built this way returns false until
        // gmParam is assigned.
        this.ovDeviceInfo = ovDeviceInfo
    }

    fun isPTZSupported():Boolean {
        // When gmParam is null, let is skipped and the elvis operator yields false; a parsed
        // helper returns its isSupportPTZ flag.
        return gmParam?.let { it.isSupportPTZ } ?: false
    }

    fun isLightSwitchSupported():Boolean {
        return gmParam?.let { it.isSupportLightSwitch } ?: false
    }

    fun isMultiHDSupported():Boolean {
        return gmParam?.let { it.isSupportMultiHD } ?: false
    }

    fun isWideScreenSupported():Boolean {
        return gmParam?.let { it.isSupportWideScreen } ?: false
    }

    fun isRVDPSeries():Boolean {
        return gmParam?.let { it.isRVDP } ?: false
    }

    fun isBiDirectionalIntercomSupported():Boolean {
        return gmParam?.let { it.isSupportBiDirectionalIntercom } ?: false
    }

    fun isPTZAdvancedControlSupported():Boolean {
        return gmParam?.let { it.isSupportPTZ_Advanced } ?: false
    }

    fun isSecurityDisableSupported():Boolean {
        return gmParam?.let { it.isSupportSecurityDisable } ?: false
    }

    fun isMultiCameraSupported():Boolean {
        return gmParam?.let { it.isSupportMultiCamera } ?: false
    }

    fun isCaptureStreamSupported():Boolean {
        return gmParam?.let { it.isSupportCaptureLiveVideo } ?: false
    }

    fun isManualRecordSupported():Boolean {
        return gmParam?.let { it.isSupportRecordManually } ?: false
    }

    fun isAudioSupported():Boolean {
        return gmParam?.let { it.isSupportAudio } ?: false
    }

    fun isIntercomSupported():Boolean {
        return gmParam?.let { it.isSupportIntercom } ?: false
    }

    fun isOpenDoorLock1Supported():Boolean {
        return gmParam?.let { it.isSupportDoorLock1 } ?: false
    }

    fun isOpenDoorLock2Supported():Boolean {
        return gmParam?.let { it.isSupportDoorLock2 } ?: false
    }

    fun isLockModeSupported():Boolean {
        return gmParam?.let { it.isSupportLockMode } ?: false
    }

    fun isRealMultiChannelSupported():Boolean {
        return gmParam?.let { it.isSupportRealMultiChannel } ?: false
    }
}
