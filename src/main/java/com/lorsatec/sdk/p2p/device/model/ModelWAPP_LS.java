package com.lorsatec.sdk.p2p.device.model;

/**
 * Base of the WAPP_LS family (ModelWAPP_LSC, ModelWAPP_LSD and, through ModelWAPP_LSE, LSEA and
 * LSEL). It takes the ModelTypeRTS3904 answers and tables, reports 720p, has the light switch and
 * no audio or intercom. Software motion detection, brightness and environment modes stay on as
 * inherited; the variants turn off what they lack.
 */
public class ModelWAPP_LS extends ModelTypeRTS3904 {
    @Override
    public String getMaxVideoMode() {
        return "720p";
    }

    @Override
    public boolean isSupportAudio() {
        return false;
    }

    @Override
    public boolean isSupportIntercom() {
        return false;
    }

    @Override
    public boolean isSupportLightSwitch() {
        return true;
    }
}
