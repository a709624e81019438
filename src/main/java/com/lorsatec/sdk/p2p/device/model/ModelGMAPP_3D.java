/*
 * Model profile built on ModelTypeGM8126RVDP that keeps its own video quality and object-detect
 * tables and overrides a set of flags. It turns next melody track, outdoor bell enable and profile
 * setting on. It turns doorbell speaker volume, motion mask, object-detect modes, sensitivity,
 * software motion detect and timestamp off.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelGMAPP_3D extends ModelTypeGM8126RVDP {
	/**
	 * Read only by the overrides in this class. Its four entries must match the hard-coded 4 from
	 * getSupportVideoQualityModes(); selection 3 maps to 5.
	 */
	private byte[] bytesSupportVideoQualityValue = { 2, 4, 6, 5 };
	/**
	 * Two mode bytes, so getSupportObjectDetectModes() reports 2. Byte 1 maps back to selection 1,
	 * and any byte not listed maps to -1.
	 */
	private byte[] bytesSupportObjectDetectModes = { 0, 1 };

	@Override
	public byte getSupportVideoQualityByte(int selection) {
		// An out-of-range selection, such as 4 or -1, falls back to index 0 and returns 2.
		if (selection < 0 || selection >= this.getSupportVideoQualityModes()) {
			selection = 0;
		}
		return this.bytesSupportVideoQualityValue[selection];
	}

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

	@Override
	public byte getSupportObjectDetectModeByte(int selection) {
		if (selection < 0 || selection >= this.getSupportObjectDetectModes()) {
			selection = 0;
		}
		return this.bytesSupportObjectDetectModes[selection];
	}

	@Override
	public int getSupportObjectDetectModeSelection(byte value) {
		for (int i = 0; i < this.bytesSupportObjectDetectModes.length; i++) {
			if (value == this.bytesSupportObjectDetectModes[i]) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSupportVideoQualityModes() {
		return 4;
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
	public boolean isSupportMotionMask() {
		return false;
	}

	@Override
	public boolean isSupportNextMelodyTrack() {
		return true;
	}

	@Override
	public boolean isSupportObjectDetectModes() {
		return false;
	}

	@Override
	public boolean isSupportOutdoorBellEnable() {
		return true;
	}

	@Override
	public boolean isSupportProfileSetting() {
		return true;
	}

	@Override
	public boolean isSupportSensitivitySetting() {
		return false;
	}

	@Override
	public boolean isSupportSwMotionDetect() {
		return false;
	}

	@Override
	public boolean isSupportTimeStamp() {
		return false;
	}
}
