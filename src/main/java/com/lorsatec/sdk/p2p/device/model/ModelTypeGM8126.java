/*
 * Base ModelInterface implementation that answers every query from constants or from two byte
 * tables, so a subclass changes one answer by overriding one method. The tables hold the bytes for
 * video quality and object-detect modes. Paired methods map a selection index to its byte and a
 * byte back to its index. Out-of-range indexes fall back to 0, and bytes absent from a table map
 * to -1. Nothing in this class writes the tables after initialization, so repeated calls give the
 * same answers.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelTypeGM8126 implements ModelInterface {
	@Override
	public boolean isSupportSensitivitySetting() {
		return true;
	}

	@Override
	public boolean isSupportObjectDetectModes() {
		return true;
	}

	@Override
	public boolean isSupportMotionDetection() {
		return false;
	}

	@Override
	public boolean isSupportWifiSetting() {
		return true;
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
	public boolean isSupportOutdoorBellEnable() {
		return false;
	}

	@Override
	public boolean isSupportProfileSetting() {
		return true;
	}

	@Override
	public boolean isSupportNotifyEnable() {
		return true;
	}

	@Override
	public boolean isSupportVideoSetting() {
		return true;
	}

	@Override
	public String getVideoSubName() {
		return ".avi";
	}

	@Override
	public boolean isSupportDoorbellSpeakerVolume() {
		return false;
	}

	@Override
	public boolean isSupportExtensionDoorbell() {
		return false;
	}

	@Override
	public boolean isSupportNextMelodyTrack() {
		return true;
	}

	@Override
	public boolean isSupportVideoQuality() {
		return true;
	}
	
	/**
	 * Video quality bytes by selection: 0 gives 2, 1 gives 4, 2 gives 6, and 3 gives 5. The field
	 * is protected and non-final, so subclasses can read or reassign it.
	 * getSupportVideoQualityModes() returns a hard-coded 4 that must match this length.
	 */
	protected byte[] bytesSupportVideoQualityValue = { 2, 4, 6, 5 };
	/**
	 * Object-detect mode bytes: selection 0 gives 0 and selection 1 gives 3.
	 * getSupportObjectDetectModes() reports this length, so adding an entry adds a mode without
	 * further edits.
	 */
	protected byte[] bytesSupportObjectDetectModes = { 0 , 3};
	
	/**
	 * Clamps any selection outside 0 to getSupportVideoQualityModes()-1 to 0, so selection 2
	 * returns 6 while -1 or 9 returns 2. The bound comes from the overridable method, not the
	 * array. A subclass that lowers the count without shrinking the array hides entries. One that
	 * raises the count past the array length makes this throw ArrayIndexOutOfBoundsException.
	 */
	@Override
	public byte getSupportVideoQualityByte(int selection) {
		if (selection < 0 || selection >= this.getSupportVideoQualityModes()) {
			selection = 0;
		}

		return this.bytesSupportVideoQualityValue[selection];
	}

	/**
	 * Linear search that returns the first matching index: 6 yields 2, 5 yields 3, and a byte not
	 * in the table, such as 3, yields -1. It scans the whole array and ignores
	 * getSupportVideoQualityModes().
	 */
	@Override
	public int getSupportVideoQualitySelection(byte videoQuality) {

		for (int i = 0; i < this.bytesSupportVideoQualityValue.length; i++) {
			if (videoQuality == this.bytesSupportVideoQualityValue[i]) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSupportObjectDetectModes() {
		return bytesSupportObjectDetectModes.length;
	}

	/**
	 * Same fallback as the video quality lookup, bounded by the array length through
	 * getSupportObjectDetectModes(). Selection 1 returns 3, and selection 2 falls back to index 0
	 * and returns 0.
	 */
	@Override
	public byte getSupportObjectDetectModeByte(int selection) {
		if (selection < 0 || selection >= this.getSupportObjectDetectModes()) {
			selection = 0;
		}

		return this.bytesSupportObjectDetectModes[selection];
	}

	/**
	 * Inverse lookup: 3 yields 1, 0 yields 0, and 1, which is not in this table, yields -1.
	 */
	@Override
	public int getSupportObjectDetectModeSelection(byte value) {
		for (int i = 0; i < this.bytesSupportObjectDetectModes.length; i++) {
			if (value == this.bytesSupportObjectDetectModes[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Hard-coded rather than taken from bytesSupportVideoQualityValue.length, so keep the two in
	 * step when editing the table.
	 */
	@Override
	public int getSupportVideoQualityModes() {
		return 4;
	}

	@Override
	public String getMaxVideoMode() {
		
		return "720p";
	}

	@Override
	public int getSupportVideoFlipModes() {
		
		return 4;
	}

	@Override
	public int getSupportCameraCount() {

		return 1;
	}

	@Override
	public boolean isSupportVideoQuality_HD() {
		return true;
	}

	@Override
	public boolean isSupportMultiHD() {
		return true;
	}

	@Override
	public int getSupportVideoEnvironmentModes() {
		return 3;
	}

	@Override
	public boolean isSupportVideoBrightnessModes() {
		return true;
	}
	
	@Override
	public int getSupportVideoBrightnessModes() {
		
		return 5;
	}

	@Override
	public boolean isSupportAudio() {
		return true;
	}


	@Override
	public boolean isSupportMotionDetectionLevel() {
		
		return true;
	}

	@Override
	@Deprecated
	public int getSupportObjectDetectSetupInSwMotionV09() {
		
		return 0;
	}

	@Override
	public boolean isSupportTimeStamp() {
		
		return false;
	}

	@Override
	public boolean isSupportMelody() {
		
		return false;
	}

	@Override
	public boolean isRVDP() {
		
		return false;
	}

	@Override
	public boolean isSupportADPCM() {
		
		return false;
	}

	@Override
	public boolean isSupportIntercom() {
		
		return true;
	}

	@Override
	public boolean isSupportBiDirectionalIntercom() {
		
		return false;
	}

	@Override
	public boolean isSupportEmailNotify() {
		
		return true;
	}

	@Override
	public boolean isSupportMotionMask() {
		
		return false;
	}

	@Override
	public boolean isSupportSwMotionDetect() {
		
		return true;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		
		return false;
	}

	@Override
	public boolean isSupportLockMode() {
		
		
		return false;
	}

	@Override
	public boolean isSupportLightSwitch() {
		
		return false;
	}

	@Override
	public boolean isSupportLock2() {
		
		return false;
	}

	@Override
	public boolean isSupportSirenAlarm() {
		
		return false;
	}

	@Override
	public boolean isSupportAdvancedSetting() {
		
		return true;
	}

	@Override
	public boolean isSupportSDCardSetting() {
		
		return true;
	}

	@Override
	public boolean isSupportInstantAlarm() {
		
		return false;
	}

	@Override
	public boolean isSupportIpdMotionDetect() {
		
		return false;
	}

	@Override
	public boolean isSupportAdjustVideoQuality() {
		
		return true;
	}

	@Override
	public boolean isSupportPirMotionDetect() {
		
		return false;
	}

	@Override
	public boolean isSupportSensorSetup() {
		
		return false;
	}

	@Override
	public boolean isSupportLocalDoorbell() {
		
		return false;
	}

	@Override
	public boolean isSupportFishEyeLens() {
		
		return false;
	}

	@Override
	public boolean isSupportSoftwareEnhancement() {
		
		return false;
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
	public boolean isSupportTimeZone() {
		
		return true;
	}

	@Override
	public boolean isSupportDeviceName() {
		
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

	@Override
	public boolean isSupportFirmwareAutoUpgraid() {
		
		return true;
	}

	@Override
	public boolean isSupportFirmwareUpgrade() {
		
		return true;
	}

	@Override
	public boolean isSupportDownloadVideoFile() {
		
		return true;
	}

	@Override
	public boolean isSupportDeviceInformation() {
		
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
	public boolean isSupportNotificationLanguage() {
		
		return false;
	}

	@Override
	public boolean isSupportLightBrightnessController() {
		
		return false;
	}

	@Override
	public boolean isSupportLightOnAlways() {
		
		return false;
	}

	@Override
	public boolean isSupportLightOnAuto() {
		
		return false;
	}

	@Override
	public boolean isSupportScreenOrientation() {
		
		return true;
	}

	@Override
	public boolean isSupportRealMultiChannel() {
		
		return false;
	}

	@Override
	public boolean isSupportAudioNotification() {
		
		return false;
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		
		return false;
	}

	@Override
	public boolean isSupportPTZ() {
		
		return true;
	}

	@Override
	public boolean isSupportEnvironmentMode() {
		
		return true;
	}

	@Override
	public boolean isSupportRf433DoorChime() {
		return false;
	}

	@Override
	public boolean isSupportWifiController() {
		return false;
	}

	@Override
	public SupportedSensorManager getSupportedSensorManager() {
		return null;
	}

}
