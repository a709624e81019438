/*
 * Keeps the door-bell melody track, interval and volume, and exchanges them with a device through
 * its IO control channel. The device counts track and volume from 1, while this class exposes them
 * from 0. So sendMelodySetting adds one before sending and setData subtracts one after receiving.
 * Sending and fetching need the device given to the second constructor.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.Arrays;

/**
 * Class-Name: Ex_IOCTRL_MelodySetting
 * <p>
 * this class is used to represent : \n
 * Melody track setting or query\n
 * Melody volume setting or query\n
 */

public class Ex_IOCTRL_MelodySetting {

    public static final int            SET_RVDP_DOOR_BELL_REQ       = 0x61;
    public static final int            SET_RVDP_DOOR_BELL_RESP      = 0x62;
    public static final int            GET_RVDP_DOOR_BELL_REQ       = 0x98;
    public static final int            GET_RVDP_DOOR_BELL_RESP      = 0x99;

    public static final int            LEN_HEAD   =   8;

    private byte mMelodyTrack  = 0;
    private byte mMelodyInterval = 0;
    private byte mMelodyVolume   = 0;

    private P2PDev m_curCamera = null;

    public Ex_IOCTRL_MelodySetting() {
    }
    public Ex_IOCTRL_MelodySetting(P2PDev device) {
        m_curCamera = device;
    }

    private void reset() {
        mMelodyTrack = 0;
        mMelodyInterval = 0;
        mMelodyVolume = 0;
    }

    /**
     * Needs at least three bytes. Example: a reply with track 3 and volume 1 stores 2 and 0. A
     * track byte of 0 becomes -1, which getMelodyTrack then reports as 0.
     */
    public void setData(byte[] data) {
        mMelodyTrack = data[0];
        mMelodyInterval = data[1];
        mMelodyVolume = data[2];

        mMelodyTrack--; // to display 0~5
        mMelodyVolume--; // to display 0~3
    }

    public void sendMelodySetting(int track, int volume) {
        byte buf[] = new byte[LEN_HEAD];
        Arrays.fill(buf, (byte) 0);
        // Byte 1, the interval, is left at zero in every set request.
        buf[0] = (byte) ((track + 1) & 0xFF);
        buf[2] = (byte) ((volume + 1) & 0xFF);
        DebugName.Debug(DebugName.MELODY_SETTING,"sendMelodySetting","Ex_IOCTRL_MelodySetting",
                "mMelodyTrack="+(track + 1)+" mMelodyVolume="+(volume + 1));
        // With the no-argument constructor m_curCamera is null, and this call throws
        // NullPointerException.
        m_curCamera.sendIOCtrl_outer(SET_RVDP_DOOR_BELL_REQ, buf, LEN_HEAD);
    }

    public void fetchMelodySetting() {
        byte buf[] = new byte[LEN_HEAD];
        Arrays.fill(buf, (byte) 0);
        DebugName.Debug(DebugName.MELODY_SETTING,"fetchMelodySetting","Ex_IOCTRL_MelodySetting");
        m_curCamera.sendIOCtrl_outer(GET_RVDP_DOOR_BELL_REQ, buf, LEN_HEAD);
    }

    public int getMelodyTrack() {
        if (mMelodyTrack >= 0 && mMelodyTrack <= 5)
            return mMelodyTrack;
        else
            return 0;
    }

    public int getMelodyVolume() {
        if (mMelodyVolume >= 0 && mMelodyVolume <= 3)
            return mMelodyVolume;
        else
            return 0;
    }
}
