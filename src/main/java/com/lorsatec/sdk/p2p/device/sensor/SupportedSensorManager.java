/*
 * Turns a device's list of slave device type codes into a fixed set of yes/no flags, which the
 * getters report unchanged.
 */
package com.lorsatec.sdk.p2p.device.sensor;

/**
 * This class implement a way to know which camera is supporting which sensor.</br>
 */
public class SupportedSensorManager implements SupportedSensorInterface {

	/**
	 * Every flag starts false and only the byte-array constructor sets any to true. They are
	 * protected, so subclasses may also set them.
	 */
	protected boolean isSupportMagnetic = false;
	protected boolean isSupportPir = false;
	protected boolean isSupportRemote = false;
	protected boolean isSupportIndoorSiren = false;
	protected boolean isSupportPowerSwitch = false;
	protected boolean isSupportSmokeDetector = false;
	protected boolean isSupportButton = false;
	protected boolean isSupportTag = false;
	protected boolean isSupportDoorchime = false;
	
	/**
	 * Leaves every flag false, as for a device reporting no sensors.
	 */
	public SupportedSensorManager() {}
	
	/**
	 * Each byte is matched against nine codes, each code setting one flag. Unknown codes are
	 * skipped, a repeated code sets the same flag again, and an empty array leaves all flags
	 * false. For example, {17, 99, 17} sets only isSupportPir.
	 */
	public SupportedSensorManager(byte[] slaveDevType) {
		for (byte sensorType : slaveDevType) {
			switch (sensorType) {
			case 16: isSupportMagnetic = true; break;
			case 17: isSupportPir = true; break;
			case 22: isSupportRemote = true; break;
			case 37: isSupportIndoorSiren = true; break;
			case 38: isSupportPowerSwitch = true; break;
			case 55: isSupportSmokeDetector = true; break;
			case 21: isSupportButton = true; break;
			case 25: isSupportTag = true; break;
			case 40: isSupportDoorchime = true; break;
			}
		}
	}
	
	
	/**
	 * Each getter returns its flag as set at construction.
	 */
	@Override
	public boolean isSupportMagnetic() {
		return isSupportMagnetic;
	}

	@Override
	public boolean isSupportPir() {
		return isSupportPir;
	}

	@Override
	public boolean isSupportRemote() {
		return isSupportRemote;
	}

	@Override
	public boolean isSupportIndoorSiren() {
		return isSupportIndoorSiren;
	}

	@Override
	public boolean isSupportPowerSwitch() {
		return isSupportPowerSwitch;
	}

	@Override
	public boolean isSupportSmokeDetector() {
		return isSupportSmokeDetector;
	}

	@Override
	public boolean isSupportButton() {
		return isSupportButton;
	}

	@Override
	public boolean isSupportTag() {
		return isSupportTag;
	}

	@Override
	public boolean isSupportDoorchime() {
		return isSupportDoorchime;
	}
}
