/*
 * Reports the capabilities of a non-RVDP model through ModelInterface as constants, a few of them
 * read from private fields that no method here assigns. It reports intercom, PIR and software
 * motion detection, cloud, SD card and melody features on. Video quality, brightness, environment,
 * object-detect and flip settings are reported off, with counts of 0. The lookup methods return 0
 * for any argument, and getMaxVideoMode and getSupportedSensorManager return null, so callers have
 * to handle null.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeMT7688 implements ModelInterface
{
    /**
     * The suffix returned by getVideoSubName.
     */
    private String downloadSubName = ".mp4";
    /**
     * Private flags read by the matching isSupport methods below; since nothing in this class
     * assigns them, each of those getters always returns the starting value.
     */
    private boolean bSupportMotionMask = true;
    private boolean bSupportSensorBinding = false;
    private boolean bSupportTimeStamp = true;
    private boolean bSupportCloud = true;
    private boolean bSupportRealMultiChannel=true;
    private boolean bSupportFirmwareAutoUpgraid = true;


    @Override
    public boolean isSupportMotionMask()
    {
        return bSupportMotionMask;
    }

    @Override
    public boolean isSupportTimeStamp()
    {
        return bSupportTimeStamp;
    }

    @Override
    public boolean isSupportCloud()
    {
        return bSupportCloud;
    }

    @Override
    public boolean isSupportRealMultiChannel()
    {
        return bSupportRealMultiChannel;
    }

    @Override
    public boolean isSupportFirmwareAutoUpgraid()
    {
        return bSupportFirmwareAutoUpgraid;
    }

    /*******************************************************************
     *
     * 			Is supporting Something
     *
     *******************************************************************/
    @Override
    public boolean isSupportDeviceInformation()
    {
        return true;
    }

    @Override
    public boolean isSupportIntercom()
    {
        return true;
    }

    @Override
    public boolean isSupportBiDirectionalIntercom()
    {
        return false;
    }

    @Override
    public boolean isSupportAudio()
    {
        return true;
    }

    @Override
    public boolean isSupportAudioNotification()
    {
        return true;
    }

    @Override
    public boolean isSupportCaptureLiveVideo()
    {
        return true;
    }

    @Override
    public boolean isSupportRecordManually()
    {
        return true;
    }

    @Override
    public boolean isSupportRecordNow()
    {
        return true;
    }

    @Override
    public boolean isSupportNotifyEnable()
    {
        return true;
    }

    @Override
    public boolean isSupportSwMotionDetect()
    {
        return true;
    }

    @Override
    public boolean isSupportIpdMotionDetect()
    {
        return false;
    }

    @Override
    public boolean isSupportPirMotionDetect()
    {
        // PIR motion detection is on here, while both GM model classes report it off.
        return true;
    }

    @Override
    public boolean isSupportFirmwareUpgrade()
    {
         // Manual firmware upgrade is off, although the auto-upgrade flag above is true.
         return false;
    }

    @Override
    public boolean isSupportLightSwitch()
    {
        return false;
    }

    @Override
    public boolean isSupportLightOnAlways()
    {
        return false;
    }

    @Override
    public boolean isSupportLightOnAuto()
    {
        return false;
    }

    @Override
    public boolean isSupportLightBrightnessController()
    {
        return false;
    }

    @Override
    public boolean isSupportVideoQuality()
    {
        // Video quality is off, and the quality, environment, brightness and flip counts below are
        // all 0 to match.
        return false;
    }

    @Override
    public boolean isSupportVideoBrightnessModes()
    {
        return false;
    }

    @Override
    public boolean isSupportEnvironmentMode()
    {
        return false;
    }

    @Override
    public boolean isSupportADPCM()
    {
        return false;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume()
    {
        return true;
    }

    @Override
    public boolean isSupportSensorSetup()
    {
        return false;
    }

    @Override
    public boolean isSupportVideoSetting()
    {
        return false;
    }

    @Override
    public boolean isSupportAdvancedSetting()
    {
        return true;
    }

    @Override
    public boolean isSupportProfileSetting()
    {
        return false;
    }

    @Override
    public boolean isSupportSDCardSetting()
    {
        return true;
    }

    @Override
    public boolean isSupportExtensionDoorbell()
    {
        return false;
    }

    @Override
    public boolean isSupportLocalDoorbell() {
        return false;
    }

    @Override
    public boolean isSupportOutdoorBellEnable()
    {
        return false;
    }

    @Override
    public boolean isSupportMelody()
    {
        return true;
    }

    @Override
    public boolean isSupportSirenAlarm()
    {
        return false;
    }

    @Override
    public boolean isSupportWifiController()
    {
        return false;
    }
    @Override
    public boolean isSupportWifiSetting()
    {
        return true;
    }

    @Override
    public boolean isSupportMotionDetectionLevel()
    {
        return false;
    }

    @Override
    public boolean isSupportInstantAlarm()
    {
        return false;
    }

    @Override
    public boolean isSupportMotionDetection() {
        return false;
    }

    @Override
    public boolean isSupportSensitivitySetting() {
        return false;
    }

    @Override
    public boolean isSupportDeviceName()
    {
        // Device name is off here, while both GM classes report it on.
        return false;
    }

    @Override
    public boolean isSupportLockMode() {
        return false;
    }

    @Override
    public boolean isSupportEmailNotify()
    {
        return true;
    }

    @Override
    public boolean isSupportEmailSetting()
    {
        return true;
    }

    @Override
    public boolean isSupportTimeZone()
    {
        return true;
    }

    @Override
    public boolean isSupportModifyAdminPassword()
    {
        return true;
    }

    @Override
    public boolean isSupportModifyDeviceSecurityCode()
    {
        return true;
    }

    @Override
    public boolean isSupportVideoQuality_HD()
    {
        return false;
    }

    @Override
    public boolean isSupportMultiHD()
    {
        return true;
    }

    @Override
    public boolean isSupportNextMelodyTrack()
    {
        // Answers true, while both GM model classes answer false.
        return true;
    }

    @Override
    public boolean isSupportDownloadVideoFile()
    {
        return true;
    }

    @Override
    public boolean isSupportRf433DoorChime()
    {
        return false;
    }

    @Override
    public boolean isSupportFishEyeLens()
    {
        return false;
    }

    @Override
    public boolean isSupportObjectDetectModes()
    {
        return false;
    }

    @Override
    public int getSupportObjectDetectModes()
    {
        // 0 modes, consistent with isSupportObjectDetectModes answering false.
        return 0;
    }

    @Override
    public boolean isSupportSoftwareEnhancement()
    {
        return false;
    }

    @Override
    public int getSupportVideoQualityModes()
    {
        return 0;
    }

    @Override
    public int getSupportVideoFlipModes() {
        return 0;
    }

    @Override
    public int getSupportVideoQualitySelection(byte value)
    {
        // Returns 0 for any byte without looking anything up, unlike the -1 that
        // ModelTypeGM8126RVDP returns.
        return 0;
    }

    @Override
    public boolean isRVDP()
    {
        return false;
    }

    @Override
    public byte getSupportVideoQualityByte(int index)
    {
        return 0;
    }

    @Override
    public int getSupportVideoEnvironmentModes()
    {
        return 0;
    }

    @Override
    public int getSupportVideoBrightnessModes()
    {
        return 0;
    }

    @Override
    public int getSupportObjectDetectSetupInSwMotionV09()
    {
        // Not marked deprecated here, unlike in the GM classes; the value is the same 0x00.
        return 0x00;
    }

    @Override
    public byte getSupportObjectDetectModeByte(int index)
    {
        return 0x00;
    }

    @Override
    public int getSupportObjectDetectModeSelection(byte value)
    {
        // Returns 0x00 for any byte; no table is consulted.
        return 0x00;
    }

    @Override
    public boolean isSupportAdjustVideoQuality()
    {
        return false;
    }


    @Override
    public boolean isSupportNotificationLanguage()
    {
        return false;
    }

    @Override
    public boolean isSupportPTZ()
    {
        return false;
    }

    @Override
    public boolean isSupportPTZ_Advanced()
    {
        return false;
    }

    @Override
    public boolean isSupportSecurityDisable()
    {
        // Security disable is on, as in ModelTypeGM8136 but not in either RVDP class.
        return true;
    }

    /***************************************************************************************************
     *
     * 		Support Customized Sensor
     *
     **************************************************************************************************/
    @Override
    public SupportedSensorManager getSupportedSensorManager()
    {
        // No custom sensor manager, so callers get null.
        return null;
    }

    @Override
    public int getSupportCameraCount()
    {
        // Reports zero cameras, unlike the count of 1 in the GM classes.
        return 0;
    }

    @Override
    public String getMaxVideoMode()
    {
        // Null rather than a label, so callers that show or compare it have to check for null
        // first.
        return null;
    }

    @Override
    public String getVideoSubName()
    {
        // Returns the ".mp4" field set at construction.
        return downloadSubName;
    }


    @Override
    public boolean isSupportDoorLock1()
    {
        return false;
    }

    @Override
    public boolean isSupportDoorLock2()
    {
        return false;
    }

    @Override
    public boolean isSupportScreenOrientation()
    {
        return false;
    }

    @Override
    public boolean isSupportLock2()
    {
        return false;
    }

}
