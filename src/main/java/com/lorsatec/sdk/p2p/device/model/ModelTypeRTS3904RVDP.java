/*
 * The same RTS3904 model with its doorbell features turned on. It inherits the camera count,
 * video-quality and object-detect tables and their lookups unchanged. It overrides flags to report
 * RVDP, the local doorbell, two door locks, lock 2, melody and next-track, outdoor bell, speaker
 * volume, one-way and two-way intercom, and audio notification. It turns off real multichannel and
 * screen orientation.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelTypeRTS3904RVDP extends ModelTypeRTS3904 {
    @Override
    public boolean isRVDP() {
        return true;
    }

    @Override
    public boolean isSupportLocalDoorbell() {
        return true;
    }

    @Override
    public boolean isSupportDoorLock1() {
        return true;
    }

    @Override
    public boolean isSupportDoorLock2() {
        return true;
    }

    @Override
    public boolean isSupportNextMelodyTrack() {
        return true;
    }

    @Override
    public boolean isSupportOutdoorBellEnable() {
        return true;
    }

    @Override
    public boolean isSupportDoorbellSpeakerVolume() {
        return true;
    }

    /**
     * Stays false, the same as the parent, so notification language is still not offered on this
     * variant.
     */
    @Override
    public boolean isSupportNotificationLanguage() {
        return false;
    }

    @Override
    public boolean isSupportIntercom() {
        return true;
    }

    @Override
    public boolean isSupportMelody() {
        return true;
    }

    @Override
    public boolean isSupportRealMultiChannel() {
        return false;
    }

    @Override
    public boolean isSupportAudioNotification() {
        return true;
    }

    @Override
    public boolean isSupportBiDirectionalIntercom() {
        return true;
    }

    @Override
    public boolean isSupportLock2() {
        return true;
    }

    @Override
    public boolean isSupportScreenOrientation() {
        return false;
    }
}
