/*
 * ModelTypeGM8136RVDP variant reporting 720p maximum video, with next melody track and Pir motion
 * detection turned on.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelRVDP_EGS extends ModelTypeGM8136RVDP {
	@Override
	public String getMaxVideoMode() {
		return "720p";
	}

	@Override
	public boolean isSupportNextMelodyTrack() {
		return true;
	}

	@Override
	public boolean isSupportPirMotionDetect() {
		return true;
	}
}
