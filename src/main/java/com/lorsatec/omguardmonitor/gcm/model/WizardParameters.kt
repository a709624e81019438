/*
 * Holds the device name, id, security code, Wi-Fi credentials and MAC address as the wizard
 * collects them; each of the two setters fills one group, and every field starts as an empty
 * string.
 */
package com.lorsatec.omguardmonitor.gcm.model

// Wizard parameter class
class WizardParameters{

    var deviceName:String = ""
    var deviceId:String = ""
    var deviceSecurityCode:String =""
    var ssid:String = ""
    var password:String = ""
    var macAddress:String = ""

    fun setP2PDeviceInfo(deviceName:String, deviceId:String, deviceSecurityCode:String){
        this.deviceName = deviceName
        this.deviceId = deviceId
        this.deviceSecurityCode = deviceSecurityCode
    }

    fun setWiFiInfo(ssid:String, password:String){
        this.ssid = ssid
        this.password = password
    }
}
