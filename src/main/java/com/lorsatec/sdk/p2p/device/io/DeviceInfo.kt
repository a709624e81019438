/*
 * Gathers device status from one of three response types. The Ex_IOCTRLDeviceInfoResp form sets
 * only the model and total SD capacity. The Ex_IOCTRLOnOffValue form sets only the alert, notify,
 * overwrite and Wi-Fi flags. The Ex_IOCTRLSensorCamDeviceInfoResp form sets most fields, and any
 * field a constructor skips keeps its declared default.
 */
package com.lorsatec.sdk.p2p.device.io

import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLOnOffValue
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSensorCamDeviceInfoResp

class DeviceInfo {
    var deviceModel = ""
        private set
    /**
     * Defaults to 1, and isBatteryMode treats only 0 as battery mode. Objects not built from a
     * sensor-camera response therefore report false.
     */
    private var batteryMode = 1
    var lowerMac = ""
        private set
    private var emailAlert = false
    private var notifyEnable = false
    private var sdCardOverwrite = false
    private var wifiEnable = false
    var totalSDCardCapacity : Long = 0
        private set
    var batteryVolume : Int = 0
        private set
    private var frameHeight = 0
    private var frameWidth = 0
    private var frameRate = 0
    private var fwVersionInt = 0
    private var mcuVersionInt = 0
    var freeSDCardCapacity : Long = 0
        private set

    constructor(gmDeviceInfo: Ex_IOCTRLDeviceInfoResp) {
        deviceModel = ""
        batteryMode = 1
        lowerMac = ""
        appendDeviceInfo(gmDeviceInfo)
    }

    constructor(gmOnOffValue: Ex_IOCTRLOnOffValue) {
        deviceModel = ""
        batteryMode = 1
        lowerMac = ""
        emailAlert = gmOnOffValue.isEmailAlert;
        notifyEnable = gmOnOffValue.isEventNotify;
        sdCardOverwrite = gmOnOffValue.isAutoDelRec;
        wifiEnable = gmOnOffValue.isWiFiCtrl

    }

    constructor(ovDeviceInfo: Ex_IOCTRLSensorCamDeviceInfoResp) {
        deviceModel = ""
        batteryMode = 1
        lowerMac = ""
        deviceModel = ovDeviceInfo.getDeviceType();
        totalSDCardCapacity = ovDeviceInfo.getTotal();

        batteryMode = ovDeviceInfo.getBatteryMode();
        batteryVolume = ovDeviceInfo.getBatteryVolume();
        frameHeight = ovDeviceInfo.getHeight();
        frameWidth = ovDeviceInfo.getWidth();
        frameRate = ovDeviceInfo.getFramerate();
        fwVersionInt = ovDeviceInfo.getFWVersionInt();
        mcuVersionInt = ovDeviceInfo.getMcuVersionInt();
        lowerMac = ovDeviceInfo.getLowerMac();
        freeSDCardCapacity = ovDeviceInfo.getFree();
        notifyEnable = ovDeviceInfo.isNotifyEnable;
        sdCardOverwrite = ovDeviceInfo.isSdcardOverwrite;
    }

    /**
     * This is public, so a later Ex_IOCTRLDeviceInfoResp can refresh the model and total capacity
     * on an existing object while leaving every other field unchanged.
     */
    fun appendDeviceInfo(gmDeviceInfo:Ex_IOCTRLDeviceInfoResp) {
        deviceModel = gmDeviceInfo.getModel();
        totalSDCardCapacity = gmDeviceInfo.getTotal();
    }

    fun isBatteryMode():Boolean {
        // For example, a batteryMode of 0 gives true, while 1 or any other value gives false.
        return batteryMode == 0
    }
}
