/*
 * Builds on ModelWAPP_LS by turning off software motion detection, environment mode and brightness
 * modes, turning on intercom and audio, and reporting "1080p" as the maximum video mode.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelWAPP_LSD extends ModelWAPP_LS {
    @Override
    public boolean isSupportSwMotionDetect() {
        return false;
    }

    @Override
    public boolean isSupportEnvironmentMode() {
        return false;
    }

    @Override
    public boolean isSupportIntercom() {
        return true;
    }

    @Override
    public boolean isSupportAudio() {
        return true;
    }

    @Override
    public boolean isSupportVideoBrightnessModes() {
        return false;
    }

    @Override
    public String getMaxVideoMode() {
        return "1080p";
    }
}
