/*
 * Describes one device model by returning fixed answers to the ModelInterface capability queries:
 * one camera, "1080p" as the maximum video mode, ".mp4" as the video file suffix, and a set of
 * true/false feature flags. Two protected byte tables link a selection index, as a list position,
 * to the byte value for that option, for video quality and for object-detect modes. The
 * index-to-byte getters fall back to the first table entry when the index is out of range. The
 * byte-to-index getters return -1 when the byte is absent. Subclasses change the model by
 * overriding single flags, and can reassign these protected tables.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeRTS3904 implements ModelInterface {

    /**
     * Byte values for video quality, in selection order: index 0 gives 0x02, 1 gives 0x04 and 2
     * gives 0x05. Its length must stay at least getSupportVideoQualityModes(), because
     * getSupportVideoQualityByte checks indices against that hard-coded count and not against the
     * array length.
     */
    protected byte[] bytesSupportVideoQualityValue = {
            (byte) 0x02,
            (byte) 0x04,
            (byte) 0x05
    };

    /**
     * Byte values for object-detect modes, in selection order: index 0 gives 0x00 and 1 gives
     * 0x03. getSupportObjectDetectModes reports its length, so both directions of lookup follow
     * any reassignment of this field.
     */
    protected byte[] bytesSupportObjectDetectModes = {
            (byte) 0x00,
            (byte) 0x03
    };

    @Override
    public int getSupportCameraCount() {
        return 1;
    }

    @Override
    public String getMaxVideoMode() {
        return "1080p";
    }

    /**
     * Hard-coded to match the three entries of bytesSupportVideoQualityValue, so it must change
     * whenever that table does.
     */
    @Override
    public int getSupportVideoQualityModes() {
        return 3;
    }

    /**
     * Maps a selection index to its quality byte. For example, 1 returns 0x04, while -1 or 7 falls
     * back to entry 0 and returns 0x02. An empty table would throw here, because entry 0 is read
     * before the range check.
     */
    @Override
    public byte getSupportVideoQualityByte(int nStreamIndex) {

        byte nRes = bytesSupportVideoQualityValue[0];

        if (nStreamIndex >= 0 && nStreamIndex < getSupportVideoQualityModes()) {

            nRes = bytesSupportVideoQualityValue[nStreamIndex];
        }

        return nRes;
    }

    @Override
    public int getSupportVideoQualitySelection(byte nStreamType) {

        int nRes = -1;

        for (int i = 0; i < bytesSupportVideoQualityValue.length; i++) {

            if (nStreamType == bytesSupportVideoQualityValue[i]) {

                nRes = i;
                break;
            }
        }

        return nRes;
    }

    @Override
    public int getSupportVideoEnvironmentModes() {
        return 3;
    }

    @Override
    public int getSupportVideoBrightnessModes() {
        return 5;
    }

    @Override
    public int getSupportVideoFlipModes() {
        return 4;
    }

    /**
     * Callers get null here, so any sensor handling has to check for null first.
     */
    @Override
    public SupportedSensorManager getSupportedSensorManager() {
        return null;
    }

    @Override
    public boolean isSupportEnvironmentMode() {
        return true;
    }

    @Override
    public boolean isSupportVideoQuality() {
        return true;
    }

    @Override
    public boolean isSupportVideoQuality_HD() {
        return true;
    }

    @Override
    public boolean isSupportAdjustVideoQuality() {
        return true;
    }

    @Override
    public boolean isSupportVideoBrightnessModes() {
        return true;
    }

    @Override
    public boolean isSupportScreenOrientation() {
        return true;
    }

    @Override
    public boolean isSupportIpdMotionDetect() {
        return true;
    }

    @Override
    public boolean isSupportSwMotionDetect() {
        return true;
    }

    @Override
    public boolean isSupportPirMotionDetect() {
        return false;
    }

    @Override
    public boolean isSupportMotionMask() {
        return true;
    }

    @Override
    public boolean isSupportSensitivitySetting() {
        return true;
    }

    @Override
    public boolean isSupportSDCardSetting() {
        return true;
    }

    @Override
    public boolean isSupportCloud() {
        return false;
    }

    @Override
    public boolean isSupportEmailSetting() {
        return true;
    }

    @Override
    public boolean isSupportPTZ() {
        return false;
    }

    @Override
    public boolean isSupportFirmwareUpgrade() {
        return true;
    }

    @Override
    public boolean isSupportFirmwareAutoUpgraid() {
        return true;
    }

    @Override
    public boolean isSupportModifyDeviceSecurityCode() {
        return true;
    }

    @Override
    public boolean isSupportModifyAdminPassword() {
        return true;
    }

    /**
     * Derived from the table length rather than hard-coded, so a subclass that replaces
     * bytesSupportObjectDetectModes changes this count too.
     */
    @Override
    public int getSupportObjectDetectModes() {
        return bytesSupportObjectDetectModes.length;
    }

    @Override
    public byte getSupportObjectDetectModeByte(int nModeIndex) {

        byte nRes = bytesSupportObjectDetectModes[0];

        if (nModeIndex >= 0 && nModeIndex < getSupportObjectDetectModes()) {

            nRes = bytesSupportObjectDetectModes[nModeIndex];
        }

        return nRes;
    }

    @Override
    public int getSupportObjectDetectModeSelection(byte nLevel) {

        int nRes = -1;

        for (int i = 0; i < bytesSupportObjectDetectModes.length; i++) {

            if (nLevel == bytesSupportObjectDetectModes[i]) {

                nRes = i;
                break;
            }
        }

        return nRes;
    }

    @Override
    public boolean isSupportObjectDetectModes() {
        return true;
    }

    @Override
    @Deprecated
    public int getSupportObjectDetectSetupInSwMotionV09() {
        return 0;
    }

    @Override
    public boolean isSupportTimeZone() {
        return true;
    }

    @Override
    public boolean isSupportNotifyEnable() {
        return true;
    }

    @Override
    public boolean isSupportEmailNotify() {
        return true;
    }

    @Override
    public boolean isSupportSecurityDisable() {
        return false;
    }

    @Override
    public boolean isSupportMotionDetection() {
        return false;
    }

    @Override
    public boolean isSupportDeviceName() {
        return true;
    }

    @Override
    public boolean isSupportMultiHD() {
        return true;
    }

    @Override
    public boolean isSupportMotionDetectionLevel() {
        return true;
    }

    @Override
    public boolean isSupportLockMode() {
        return false;
    }

    @Override
    public boolean isSupportFishEyeLens() {
        return false;
    }

    @Override
    public boolean isSupportDownloadVideoFile() {
        return true;
    }

    @Override
    public boolean isSupportProfileSetting() {
        return false;
    }

    @Override
    public boolean isSupportPTZ_Advanced() {
        return false;
    }

    @Override
    public boolean isSupportADPCM() {
        return false;
    }

    @Override
    public boolean isSupportRf433DoorChime() {
        return false;
    }

    @Override
    public boolean isSupportIntercom() {
        return false;
    }

    @Override
    public boolean isSupportBiDirectionalIntercom() {
        return false;
    }

    @Override
    public boolean isSupportMelody() {
        return false;
    }

    @Override
    public boolean isSupportRealMultiChannel() {
        return true;
    }

    @Override
    public boolean isSupportAudioNotification() {
        return false;
    }

    @Override
    public String getVideoSubName() {
        return ".mp4";
    }

    @Override
    public boolean isSupportAudio() {
        return true;
    }

    @Override
    public boolean isSupportCaptureLiveVideo() {
        return true;
    }

    @Override
    public boolean isSupportRecordNow() {
        return true;
    }

    @Override
    public boolean isSupportRecordManually() {
        return true;
    }

    @Override
    public boolean isSupportTimeStamp() {
        return true;
    }

    @Override
    public boolean isSupportLocalDoorbell() {
        return false;
    }

    @Override
    public boolean isSupportWifiController() {
        return false;
    }

    @Override
    public boolean isSupportVideoSetting() {
        return true;
    }

    @Override
    public boolean isSupportAdvancedSetting() {
        return true;
    }

    @Override
    public boolean isSupportDeviceInformation() {
        return true;
    }

    @Override
    public boolean isSupportWifiSetting() {
        return true;
    }

    @Override
    public boolean isSupportLightSwitch() {
        return false;
    }

    @Override
    public boolean isSupportLightOnAuto() {
        return false;
    }

    @Override
    public boolean isSupportLightOnAlways() {
        return false;
    }

    @Override
    public boolean isSupportLightBrightnessController() {
        return false;
    }

    @Override
    public boolean isSupportInstantAlarm() {
        return false;
    }

    @Override
    public boolean isSupportSirenAlarm() {
        return false;
    }

    @Override
    public boolean isSupportLock2() {
        return false;
    }

    @Override
    public boolean isRVDP() {
        return false;
    }

    @Override
    public boolean isSupportDoorLock1() {
        return false;
    }

    @Override
    public boolean isSupportDoorLock2() {
        return false;
    }

    @Override
    public boolean isSupportNextMelodyTrack() {
        return false;
    }

    @Override
    public boolean isSupportOutdoorBellEnable() {
        return false;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume() {
        return false;
    }

    @Override
    public boolean isSupportNotificationLanguage() {
        return false;
    }

    @Override
    public boolean isSupportExtensionDoorbell() {
        return false;
    }

    @Override
    public boolean isSupportSoftwareEnhancement() {
        return false;
    }

    @Override
    public boolean isSupportSensorSetup() {
        return false;
    }
}
