/*
 * ModelTypeGM8136RVDP variant with 720p maximum video. It turns off adjustable video quality,
 * doorbell speaker volume, extension doorbell, melody and motion mask; every other answer comes
 * from the parent.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelRVDP_ES extends ModelTypeGM8136RVDP {
	@Override
	public String getMaxVideoMode() {
		return "720p";
	}

	@Override
	public boolean isSupportAdjustVideoQuality() {
		return false;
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
	public boolean isSupportMelody() {
		return false;
	}

	@Override
	public boolean isSupportMotionMask() {
		return false;
	}
}
