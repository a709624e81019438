/*
 * A ModelWAPP_LSE variant with siren and instant alarms turned on. Its light is controlled through
 * the auto, always-on and brightness options, while the plain light switch and software motion
 * detection are turned off.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelWAPP_LSEL extends ModelWAPP_LSE {
    /**
     * Runs after the superclass constructor, then replaces the object-detect table with the bytes
     * 0 and 3. Being protected, it can only be called from this package or from subclasses.
     */
    protected ModelWAPP_LSEL() {
        this.bytesSupportObjectDetectModes = new byte[]{0, 3};
    }

    @Override
    public boolean isSupportSirenAlarm() {
        return true;
    }

    @Override
    public boolean isSupportInstantAlarm() {
        return true;
    }

    @Override
    public boolean isSupportLightSwitch() {
        return false;
    }

    @Override
    public boolean isSupportLightOnAuto() {
        return true;
    }

    @Override
    public boolean isSupportLightOnAlways() {
        return true;
    }

    @Override
    public boolean isSupportLightBrightnessController() {
        return true;
    }

    @Override
    public boolean isSupportSwMotionDetect() {
        return false;
    }
}
