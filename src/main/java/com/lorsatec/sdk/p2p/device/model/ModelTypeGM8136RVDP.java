/*
 * Turns ModelTypeGM8136 into its RVDP variant by replacing the object-detect table and overriding
 * some flags, and inherits the lookup logic and every other answer. The constructor swaps in {0,
 * 3}, so getSupportObjectDetectModes reports 2 and byte 3 maps to index 1. The overrides turn on
 * RVDP, audio notification, intercom, doorbell, melody and lock features, and turn off PTZ,
 * multi-channel, software enhancement, screen orientation and security disable.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelTypeGM8136RVDP extends ModelTypeGM8136
{

    /**
     * Protected, so it can be reached only from this package or from subclasses.
     */
    protected ModelTypeGM8136RVDP()
    {
        // Runs after the parent's field initialisers, so this replaces the three-entry table; the
        // video-quality table is kept.
        bytesSupportObjectDetectModes = new byte[] {0, 3};
    }

    @Override
    public boolean isRVDP()
    {
        return true;
    }

    @Override
    public boolean isSupportAudioNotification()
    {
        return true;
    }

    @Override
    public boolean isSupportBiDirectionalIntercom()
    {
        return false;
    }

    @Override
    public boolean isSupportPTZ()
    {
        return false;
    }

    @Override
    public boolean isSupportPTZ_Advanced()
    {
        return false;
    }

    @Override
    public boolean isSupportNotificationLanguage()
    {
        return false;
    }

    @Override
    public boolean isSupportSecurityDisable()
    {
        return false;
    }

    @Override
    public boolean isSupportIntercom()
    {
        return true;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume()
    {
        return true;
    }

    @Override
    public boolean isSupportExtensionDoorbell()
    {
        return true;
    }

    @Override
    public boolean isSupportOutdoorBellEnable()
    {
        return true;
    }

    @Override
    public boolean isSupportRealMultiChannel()
    {
        return false;
    }

    @Override
    public boolean isSupportSoftwareEnhancement()
    {
        return false;
    }

    @Override
    public boolean isSupportMelody()
    {
        return true;
    }

    @Override
    public boolean isSupportDoorLock1()
    {
        return true;
    }

    @Override
    public boolean isSupportDoorLock2()
    {
        return true;
    }

    @Override
    public boolean isSupportScreenOrientation()
    {
        return false;
    }

    @Override
    public boolean isSupportLock2()
    {
        return true;
    }
}
