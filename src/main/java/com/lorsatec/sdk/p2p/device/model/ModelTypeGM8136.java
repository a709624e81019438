/*
 * Reports the capabilities of a non-RVDP camera model through ModelInterface, mostly as constants,
 * plus two small tables that convert between a mode's list position and the byte value stored for
 * it. The byte methods turn a selection index into a byte, and the selection methods turn a byte
 * back into an index, or -1 if it is absent. The tables are protected fields so a subclass can
 * replace them, as ModelTypeGM8136RVDP does in its constructor. The object-detect count and its
 * bounds follow that table's length, while the video-quality count stays fixed at 3. No other
 * state is kept.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeGM8136 implements ModelInterface
{
    /**
     * Video-quality byte for each selection index: 0 gives 2, 1 gives 4, 2 gives 5. The bounds
     * check in getSupportVideoQualityByte uses the fixed count 3, not this length, so the table
     * needs at least three entries.
     */
    protected byte[] bytesSupportVideoQualityValue = { 2, 4, 5 };

    /**
     * Object-detect byte for each selection index: 0 gives 0, 1 gives 1, 2 gives 3. Its length is
     * the reported mode count, so replacing it also changes the count, and it must not be empty
     * because out-of-range lookups read element 0.
     */
    protected byte[] bytesSupportObjectDetectModes={0, 1, 3};


    @Override
    public String getVideoSubName()
    {
        return ".mp4";
    }

    @Override
    public String getMaxVideoMode()
    {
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
        return false;
    }

    @Override
    public boolean isSupportModifyDeviceSecurityCode()
    {
        return true;
    }

    @Override
    public boolean isSupportPTZ()
    {
        // PTZ and advanced PTZ are on for this model; the RVDP subclass turns both off.
        return true;
    }

    @Override
    public boolean isSupportPTZ_Advanced()
    {
        return true;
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
        // False here; ModelTypeGM8136RVDP overrides it to true.
        return false;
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
        return false;
    }

    @Override
    public boolean isSupportRealMultiChannel()
    {
        // Real multi-channel is on here and turned off in the RVDP subclass.
        return true;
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
    public boolean isSupportDeviceName()
    {
        return true;
    }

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
        return false;
    }

    @Override
    public boolean isSupportSensitivitySetting()
    {
        return true;
    }


    @Override
    public boolean isSupportLockMode() {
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
        return true;
    }

    @Override
    public int getSupportObjectDetectModes()
    {
        // Taken from the table length rather than a constant: 3 here, and 2 once the RVDP subclass
        // swaps in {0, 3}.
        return bytesSupportObjectDetectModes.length;
    }

    @Override
    public boolean isSupportSoftwareEnhancement()
    {
        // Software enhancement is on here and turned off in the RVDP subclass.
        return true;
    }

    @Override
    public int getSupportVideoQualityModes()
    {
        // A fixed 3 that matches the length of bytesSupportVideoQualityValue and bounds
        // getSupportVideoQualityByte.
        return 3;
    }

    @Override
    public int getSupportVideoFlipModes() {
        return 4;
    }

    @Override
    public int getSupportCameraCount()
    {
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
        // Linear scan that returns the first position holding value; for example, value 4 returns
        // 1.
        for (int i = 0; i < bytesSupportVideoQualityValue.length; i++)
        {
            if (value == bytesSupportVideoQualityValue[i])
            {
                return i;
            }
        }

        // Value not in the table, for example 3, gives -1.
        return -1;
    }

    @Override
    public byte getSupportVideoQualityByte(int index)
    {
        // Range is checked against the fixed mode count, so indexes 0 to 2 are accepted.
        if (index >= 0 && index < getSupportVideoQualityModes())
        {
            return bytesSupportVideoQualityValue[index];
        }

        // An index that is negative or 3 or more falls back to the first entry, byte 2, instead of
        // throwing.
        return bytesSupportVideoQualityValue[0];
    }

    @Override
    public int getSupportVideoEnvironmentModes()
    {
        return 3;
    }

    @Override
    public int getSupportVideoBrightnessModes()
    {
        return 5;
    }

    @Override
	@Deprecated
    public int getSupportObjectDetectSetupInSwMotionV09()
    {
		return 0x00;
    }

    @Override
    public byte getSupportObjectDetectModeByte(int index)
    {
        // Bounded by the table length through getSupportObjectDetectModes, so index 2 gives 3 here
        // but falls back in the RVDP subclass, whose table has two entries.
        if (index >= 0 && index < getSupportObjectDetectModes())
        {
            return bytesSupportObjectDetectModes[index];
        }

        // Out-of-range index gives the first entry, byte 0.
        return bytesSupportObjectDetectModes[0];
    }


    @Override
    public int getSupportObjectDetectModeSelection(byte value)
    {
        // Reverse of getSupportObjectDetectModeByte: byte 3 gives 2 here and 1 with the subclass
        // table {0, 3}; byte 2 gives -1 in both.
        for (int i = 0; i < bytesSupportObjectDetectModes.length; i++)
        {
            if (value == bytesSupportObjectDetectModes[i])
            {
                return i;
            }
        }

        return -1;
    }


    @Override
    public boolean isSupportIntercom()
    {
        // Intercom is off here, as are the doorbell, melody and lock features below; the RVDP
        // subclass turns them on.
        return false;
    }

    @Override
    public boolean isSupportSDCardSetting()
    {
        return true;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume()
    {
        return false;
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
    public boolean isSupportOutdoorBellEnable() {
        return false;
    }

    @Override
    public boolean isSupportMelody() {
        return false;
    }

    @Override
    public boolean isSupportDoorLock1(){return false;}

    @Override
    public boolean isSupportDoorLock2(){return false;}

    @Override
    public boolean isSupportFirmwareUpgrade()
    {
        return true;
    }

    @Override
    public boolean isSupportLock2() {
        return false;
    }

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
        // Screen orientation and security disable are on here; the RVDP subclass turns both off.
        return true;
    }

    @Override
    public boolean isSupportSecurityDisable() {
        return true;
    }

    /* Support Custom Sensor Manager */
    @Override
    public SupportedSensorManager getSupportedSensorManager()
    {
        // No custom sensor manager, so callers get null and have to check before use.
        return null;
    }
}
