/*
 * Builds on ModelWAPP_LS by turning off software motion detection, brightness modes and
 * environment mode, and by reporting "1080p" as the maximum video mode.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelWAPP_LSC extends ModelWAPP_LS {
    @Override
    public boolean isSupportSwMotionDetect() {
        return false;
    }

    @Override
    public boolean isSupportVideoBrightnessModes() {
        return false;
    }

    @Override
    public boolean isSupportEnvironmentMode() {
        return false;
    }

    @Override
    public String getMaxVideoMode() {
        return "1080p";
    }
}
