package com.lorsatec.sdk.p2p.device.sensor;

/**
 * Which sensor types a camera can work with. SupportedSensorManager answers it from the sensor
 * type codes of the camera.
 */
public interface SupportedSensorInterface {
	public abstract boolean isSupportMagnetic();
	public abstract boolean isSupportPir();
	public abstract boolean isSupportRemote();
	public abstract boolean isSupportIndoorSiren();
	public abstract boolean isSupportPowerSwitch();
	public abstract boolean isSupportSmokeDetector();
	public abstract boolean isSupportButton();
	public abstract boolean isSupportTag();
	public abstract boolean isSupportDoorchime();
}
