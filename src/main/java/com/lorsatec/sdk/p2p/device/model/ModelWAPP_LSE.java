package com.lorsatec.sdk.p2p.device.model;

/**
 * Base of ModelWAPP_LSEA and ModelWAPP_LSEL. Like the other ModelWAPP_LS variants it reports
 * 1080p; everything else, including the object detect table its subclasses replace, is inherited.
 */
public class ModelWAPP_LSE extends ModelWAPP_LS {
    @Override
    public String getMaxVideoMode() {
        return "1080p";
    }
}
