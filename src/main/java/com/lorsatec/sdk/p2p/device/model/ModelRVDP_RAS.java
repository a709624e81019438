/*
 * ModelTypeRTS3904RVDP variant that turns off doorbell speaker volume and second lock.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelRVDP_RAS extends ModelTypeRTS3904RVDP {
	@Override
	public boolean isSupportDoorbellSpeakerVolume() {
		return false;
	}

	@Override
	public boolean isSupportLock2() {
		return false;
	}

}
