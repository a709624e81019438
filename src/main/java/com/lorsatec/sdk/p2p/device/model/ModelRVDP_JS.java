/*
 * ModelTypeGM8136RVDP variant that turns second lock off and turns on next melody track,
 * notification language, sensor setup and security disable. It also builds a new
 * SupportedSensorManager from a one-byte table on every call.
 */
package com.lorsatec.sdk.p2p.device.model;

import com.lorsatec.sdk.p2p.device.sensor.SupportedSensorManager;

public class ModelRVDP_JS extends ModelTypeGM8136RVDP {
	@Override
	public boolean isSupportLock2() {
		return false;
	}

	@Override
	public boolean isSupportNextMelodyTrack() {
		return true;
	}

	@Override
	public boolean isSupportNotificationLanguage() {
		return true;
	}

	@Override
	public boolean isSupportSensorSetup() {
		return true;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return true;
	}

	@Override
	public SupportedSensorManager getSupportedSensorManager() {
		return new SupportedSensorManager(new byte[]{ (byte) 0x19 });
	}

}
