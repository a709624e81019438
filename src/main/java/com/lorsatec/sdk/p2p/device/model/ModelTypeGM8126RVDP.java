/*
 * Each method reports one fixed capability of a single RVDP device model by returning a constant,
 * through ModelInterface, so the class keeps no state and its methods can be called in any order.
 * Callers ask it whether a feature is supported, how many choices a setting offers, and which file
 * suffix and top video mode apply. Doorbell, intercom, melody and both door locks are reported on,
 * while PTZ, cloud, sensor setup and the light controls are off. The object-detect and
 * video-quality conversions use no table: index-to-byte calls give 0 and byte-to-index calls give
 * -1 for any argument.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeGM8126RVDP implements ModelInterface
{
    @Override
    public String getVideoSubName()
    {
        // Suffix for video file names of this model, the same ".mp4" the other model classes
        // return.
        return ".mp4";
    }

    @Override
    public String getMaxVideoMode()
    {
        // Highest video mode, given as a text label rather than a numeric code.
        return "1080p";
    }

    /*******************************************************************
     *
     * 			Is supporting Something
     *
     *******************************************************************/

    @Override
    public boolean isSupportBiDirectionalIntercom()
    {
        // Plain intercom is reported on further down, so a caller checking both flags sees
        // intercom enabled but the bidirectional kind disabled.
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
    public boolean isSupportModifyDeviceSecurityCode()
    {
        return true;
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
    public boolean isSupportEnvironmentMode()
    {
        return true;
    }

    @Override
    public boolean isSupportADPCM()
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
    public boolean isSupportMotionDetectionLevel()
    {
        return true;
    }

    @Override
    public boolean isRVDP()
    {
        // Answers true, like ModelTypeGM8136RVDP, whereas ModelTypeGM8136 and ModelTypeMT7688
        // answer false.
        return true;
    }

    @Override
    public boolean isSupportVideoQuality()
    {
        return true;
    }

    @Override
    public boolean isSupportAdjustVideoQuality()
    {
        return true;
    }

    @Override
    public boolean isSupportVideoBrightnessModes()
    {
        return true;
    }

    @Override
    public boolean isSupportCaptureLiveVideo()
    {
        return true;
    }

    @Override
    public boolean isSupportRecordNow()
    {
        return true;
    }

    @Override
    public boolean isSupportRecordManually()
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
        // Software motion detection is on above while IPD motion detection is off, so only the
        // software path applies to this model.
        return false;
    }
    @Override
    public boolean isSupportRealMultiChannel()
    {
        return false;
    }

    @Override
    public boolean isSupportLightBrightnessController()
    {
        return false;
    }

    @Override
    public boolean isSupportDeviceInformation()
    {
        return true;
    }

    @Override
    public boolean isSupportTimeStamp()
    {
        return true;
    }

    @Override
    public boolean isSupportMotionMask()
    {
        return true;
    }

    @Override
    public boolean isSupportSensorSetup()
    {
        return false;
    }

    @Override
    public boolean isSupportCloud()
    {
        return false;
    }

    @Override
    public boolean isSupportFirmwareAutoUpgraid()
    {
        return true;
    }

    @Override
    public boolean isSupportDeviceName() {return true;}

    @Override
    public boolean isSupportWifiSetting()
    {
        return true;
    }


    /********************************************************************************
     *
     *			IPD Models
     *
     *******************************************************************************/

    @Override
    public boolean isSupportSirenAlarm()
    {
        return false;
    }

    @Override
    public boolean isSupportLightSwitch()
    {
        return false;
    }

    @Override
    public boolean isSupportWifiController()
    {
        return false;
    }

    @Override
    public boolean isSupportPirMotionDetect()
    {
        return false;
    }

    @Override
    public boolean isSupportInstantAlarm()
    {
        return false;
    }

    @Override
    public boolean isSupportMotionDetection()
    {
        // Answers false even though the motion detection level and the sensitivity setting are
        // both reported on.
        return false;
    }

    @Override
    public boolean isSupportSensitivitySetting()
    {
        return true;
    }

    @Override
    public boolean isSupportLocalDoorbell() { return false; }

    @Override
    public boolean isSupportLockMode()
    {
        return false;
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
    public boolean isSupportVideoQuality_HD()
    {
        return true;
    }

    @Override
    public boolean isSupportAdvancedSetting()
    {
        return true;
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
    public boolean isSupportProfileSetting()
    {
        return false;
    }

    @Override
    public boolean isSupportVideoSetting()
    {
        return true;
    }


    @Override
    public boolean isSupportTimeZone()
    {
        return true;
    }

    @Override
    public boolean isSupportMultiHD()
    {
        return true;
    }

    @Override
    public boolean isSupportFishEyeLens()
    {
        return false;
    }

    @Override
    public boolean isSupportObjectDetectModes()
    {
        // Object-detect modes are reported as supported, yet getSupportObjectDetectModes gives a
        // count of 0, so a mode list sized from that count comes out empty.
        return true;
    }

    @Override
    public int getSupportObjectDetectModes()
    {
        // With a count of 0, no index is in range for getSupportObjectDetectModeByte.
        return 0;
    }

    @Override
    public byte getSupportObjectDetectModeByte(int index)
    {
        // Returns 0 for every index, in range or not, without looking anything up.
        return 0;
    }

    @Override
    public int getSupportObjectDetectModeSelection(byte value)
    {
        // Returns -1 for every byte, so no byte value maps to a selection index.
        return -1;
    }

    @Override
    public boolean isSupportSoftwareEnhancement()
    {
        return false;
    }

    @Override
    public int getSupportVideoQualityModes()
    {
        // Three quality modes are counted, but the lookups further down do not tell them apart:
        // getSupportVideoQualityByte gives 0 for any index and getSupportVideoQualitySelection
        // gives -1 for any byte.
        return 3;
    }

    @Override
    public int getSupportVideoFlipModes() {
        // Only the number of flip choices is given; no per-choice values are defined here.
        return 4;
    }

    @Override
    public int getSupportCameraCount()
    {
        // A single camera, the same count ModelTypeGM8136 reports.
        return 1;
    }

    @Override
    public boolean isSupportNextMelodyTrack()
    {
        return false;
    }

    @Override
    public int getSupportVideoQualitySelection(byte value)
    {
        return -1;
    }

    @Override
    public byte getSupportVideoQualityByte(int index)
    {
        return 0;
    }

    @Override
    public int getSupportVideoEnvironmentModes() {
        // Count of environment modes only, matching the true answer from isSupportEnvironmentMode.
        return 3;
    }

    @Override
    public int getSupportVideoBrightnessModes() 
    {
        // Five brightness choices, matching the true answer from isSupportVideoBrightnessModes.
        return 5;
    }

    @Override
	@Deprecated
    public int getSupportObjectDetectSetupInSwMotionV09()
    {
        // Kept deprecated; returns 0x00, the same value ModelTypeGM8136 returns.
        return 0x00;
    }


    @Override
    public boolean isSupportIntercom()
    {
        return true;
    }

    @Override
    public boolean isSupportSDCardSetting()
    {
        return true;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume()
    {
        return true;
    }

    @Override
    public boolean isSupportExtensionDoorbell()
    {
        return true;
    }


    @Override
    public boolean isSupportOutdoorBellEnable() {
        return true;
    }

    @Override
    public boolean isSupportMelody() {
        return true;
    }

    @Override
    public boolean isSupportFirmwareUpgrade()
    {
        return true;
    }

    @Override
    public boolean isSupportLock2() {
        // Second lock reported on, together with both door-lock flags below.
        return true;
    }

    @Override
    public boolean isSupportDoorLock1(){return true;}

    @Override
    public boolean isSupportDoorLock2(){return true;}

    /********************************************************************************
     *
     *			CRVDP Models
     *
     *******************************************************************************/
    @Override
    public boolean isSupportNotificationLanguage()
    {
        return false;
    }

    @Override
    public boolean isSupportModifyAdminPassword()
    {
        return true;
    }

    @Override
    public boolean isSupportScreenOrientation() {
        return false;
    }

    @Override
    public boolean isSupportSecurityDisable() {
        return false;
    }

    /* Support Custom Sensor Manager */
    @Override
    public SupportedSensorManager getSupportedSensorManager()
    {
        // No custom sensor manager, so callers get null and have to check for it before use;
        // isSupportSensorSetup is false as well.
        return null;
    }
}
