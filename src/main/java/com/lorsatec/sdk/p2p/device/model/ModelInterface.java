/*
 * Capability contract for a device model. Callers ask which features a model has through boolean
 * isSupport queries, how many options a setting offers through count getters, and how an option
 * index maps to the byte stored for it and back. The classes here implement it with fixed answers:
 * ModelTypeGM8126 supplies every method, and model subclasses override single answers. The
 * interface holds no state, so an instance can be queried in any order.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public interface ModelInterface {
	public abstract boolean isSupportSensitivitySetting();
	public abstract boolean isSupportMotionDetectionLevel();
	public abstract boolean isSupportObjectDetectModes();
	public abstract boolean isSupportMotionDetection();
	public abstract boolean isSupportWifiSetting();
	public abstract boolean isSupportNotificationLanguage();
	public abstract boolean isSupportDoorLock1();
	public abstract boolean isSupportDoorLock2();
	public abstract boolean isSupportOutdoorBellEnable();
	public abstract boolean isSupportProfileSetting();
	public abstract boolean isSupportNotifyEnable();
	public abstract boolean isSupportVideoSetting();
	public abstract boolean isSupportAdvancedSetting();
	public abstract boolean isSupportSDCardSetting();
	public abstract boolean isSupportLockMode();
	public abstract boolean isSupportWifiController();
	
	/**
	 * Number of cameras; ModelTypeGM8126 reports 1.
	 */
	public abstract int getSupportCameraCount();
	/**
	 * Highest video mode as a string, such as "720p" in the model classes here.
	 */
	public abstract String getMaxVideoMode();
	/**
	 * Despite the parameter name, the implementations shown treat this as a selection index. They
	 * fall back to index 0 when it is out of range and return the byte stored there.
	 */
	public abstract byte getSupportVideoQualityByte(int videoQuality);
	public abstract int getSupportVideoQualityModes();
	/**
	 * Inverse of getSupportVideoQualityByte: the index of the matching byte, or -1 when no entry
	 * matches.
	 */
	public abstract int getSupportVideoQualitySelection(byte videoQuality);
	public abstract int getSupportVideoFlipModes();
	public abstract int getSupportVideoEnvironmentModes();
	public abstract int getSupportVideoBrightnessModes();
	/**
	 * Deprecated; the shown implementation returns 0.
	 */
	@Deprecated
	public abstract int getSupportObjectDetectSetupInSwMotionV09();
	/**
	 * Number of object-detect modes, which bounds the index that getSupportObjectDetectModeByte
	 * accepts.
	 */
	public abstract int getSupportObjectDetectModes();
	public abstract byte getSupportObjectDetectModeByte(int index);
	/**
	 * Returns -1 for a byte with no matching mode.
	 */
	public abstract int getSupportObjectDetectModeSelection(byte value);
	
	
	/**
	 * File extension including the dot, ".avi" in the implementations shown.
	 */
	public abstract String getVideoSubName();
	public abstract boolean isSupportDoorbellSpeakerVolume();
	public abstract boolean isSupportExtensionDoorbell();
	public abstract boolean isSupportNextMelodyTrack();
	public abstract boolean isRVDP();
	public abstract boolean isSupportVideoQuality();
	public abstract boolean isSupportADPCM();

	public abstract boolean isSupportAudio();
	public abstract boolean isSupportIntercom();
	public abstract boolean isSupportBiDirectionalIntercom();
	public abstract boolean isSupportMelody();
	public abstract boolean isSupportEmailNotify();
	public abstract boolean isSupportTimeStamp();
	public abstract boolean isSupportMultiHD();
	public abstract boolean isSupportMotionMask();
	public abstract boolean isSupportSwMotionDetect();
	public abstract boolean isSupportSecurityDisable();
	public abstract boolean isSupportVideoQuality_HD();
	public abstract boolean isSupportLightSwitch();
	public abstract boolean isSupportLock2();
	public abstract boolean isSupportSirenAlarm();
	
	public abstract boolean isSupportInstantAlarm();
	public abstract boolean isSupportIpdMotionDetect();
	
	public abstract boolean isSupportVideoBrightnessModes();
	public abstract boolean isSupportAdjustVideoQuality();
	public abstract boolean isSupportPirMotionDetect();
	public abstract boolean isSupportSensorSetup();
	
	
	public abstract boolean isSupportLocalDoorbell();
	public abstract boolean isSupportFishEyeLens();
	public abstract boolean isSupportSoftwareEnhancement();
	
	public abstract boolean isSupportCloud();
	public abstract boolean isSupportEmailSetting();
	public abstract boolean isSupportTimeZone();
	public abstract boolean isSupportDeviceName();
	public abstract boolean isSupportModifyDeviceSecurityCode();
	public abstract boolean isSupportModifyAdminPassword();
	public abstract boolean isSupportFirmwareAutoUpgraid();
	public abstract boolean isSupportFirmwareUpgrade();
	public abstract boolean isSupportDownloadVideoFile();
	public abstract boolean isSupportDeviceInformation();
	public abstract boolean isSupportCaptureLiveVideo();
	public abstract boolean isSupportRecordNow();
	public abstract boolean isSupportRecordManually();
	public abstract boolean isSupportLightBrightnessController();
	public abstract boolean isSupportLightOnAlways();
	public abstract boolean isSupportLightOnAuto();
	
	public abstract boolean isSupportScreenOrientation();
	public abstract boolean isSupportRealMultiChannel();
	public abstract boolean isSupportAudioNotification();
	public abstract boolean isSupportPTZ_Advanced();
	public abstract boolean isSupportPTZ();
	public abstract boolean isSupportEnvironmentMode();
	public abstract boolean isSupportRf433DoorChime();
	
	/**
	 * May return null. ModelTypeGM8126 does, while ModelRVDP_JS builds a new manager on each call.
	 */
	public abstract SupportedSensorManager getSupportedSensorManager();
	
}
