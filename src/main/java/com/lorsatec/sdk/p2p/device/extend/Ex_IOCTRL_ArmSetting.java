/*
 * Holds an arm/disarm and siren configuration decoded from a device reply, and builds 44-byte
 * request payloads. setData fills the fields from a received buffer and the getters expose them.
 * The two getBytes overloads build outgoing buffers from their arguments only, without reading the
 * stored state. The siren duration is kept in seconds and is turned into a selector index only
 * when it is read.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.Arrays;

public class Ex_IOCTRL_ArmSetting  {
    /*!
     * <b>Armed & Disarmed Setting</b>
     */
    public static final int SET_ARM_REQ = 0xBA;
    public static final int SET_ARM_RESP = 0xBB;//186 187
    public static final int GET_ARM_REQ = 0xBC;
    public static final int GET_ARM_RESP = 0xBD;//188 189
    public static final int LEN_HEAD = 44;

    private boolean bEnable = false;
    private int posSiren_volume = 0;
    private int siren_dur = 60;//表示15s的时候对应位置为0，表示30s时候为1，表示60s时候为2
    private boolean bArmEnable = false;
    private byte mArmHour = 0;
    private byte mArmMin = 0;
    private byte mArmRepeatWday = 0;
    private boolean bDisarmEnable = false;
    private byte mDisArmHour = 0;
    private byte mDisArmMin = 0;
    private byte mDisArmRepeatWday = 0;
    private boolean bAuthodized = false;
    private byte[] admin_password = new byte[32];

    private P2PDev m_curCamera = null;

    public Ex_IOCTRL_ArmSetting(){
        reset();
    }

    public Ex_IOCTRL_ArmSetting(P2PDev p2PDev) {
        m_curCamera = p2PDev;
    }
    public Ex_IOCTRL_ArmSetting(byte[] data){
        setData(data);
    }
    private void reset(){
        bEnable = false;
        posSiren_volume = 0;
        siren_dur = 60;
        bArmEnable = false;
        mArmHour = 0;
        mArmMin = 0;
        mArmRepeatWday = 0;
        bDisarmEnable = false;
        mDisArmHour = 0;
        mDisArmMin = 0;
        mDisArmRepeatWday = 0;
        bAuthodized = false;
        // The password buffer is filled with ones here. Only the no-argument constructor calls
        // reset, so the other constructors keep the field initialisers.
        Arrays.fill(admin_password, (byte)1);
    }

    /**
     * Needs at least 13 bytes, and byte 3 is skipped. Authorization is inverted: it is true when
     * byte 12 is zero. Volume and duration are read as signed bytes, so a value of 200 reads as
     * -56.
     */
    public void setData(byte [] data ) {
        bEnable = (data[0]&0xff) == 1? true : false;
        posSiren_volume = data[1];
        siren_dur = data[2];
        bArmEnable = (data[4]&0xff) == 1? true : false;
        mArmHour = data[5];
        mArmMin = data[6];
        mArmRepeatWday = data[7];
        bDisarmEnable = (data[8]&0xff) == 1? true : false;
        mDisArmHour = data[9];
        mDisArmMin = data[10];
        mDisArmRepeatWday = data[11];
        bAuthodized = (data[12] == 0)? true : false;
    }
    public byte[] getBytes(boolean enable,String str){
        byte[] data = new byte[LEN_HEAD];
        Arrays.fill(data, (byte)0);
        data[0] = (byte) (enable ? 1: 0);
        // The string's bytes, in the platform default charset, go at offset 12 and must fit in the
        // remaining 32 bytes, or arraycopy throws.
        System.arraycopy(str.getBytes(), 0,data,12,str.getBytes().length);
        return data;
    }
    public byte[] getBytes(boolean enable,int siren_volume, int siren_dur_) {
        byte[] data = new byte[LEN_HEAD];
        Arrays.fill(data, (byte)0);
        data[0] = (byte) (enable ? 1: 0);
        data[1] = (byte) siren_volume;
        data[2] = (byte) siren_dur_;
        return data;
    }

    public boolean getEnable() {
        return bEnable;
    }

    public boolean isAuthorized() {
        return bAuthodized;
    }

    public int getSirenVolumePosition() {
        return posSiren_volume;
    }

    public int getSirenDuringPosition() {
        if (siren_dur == 15){
            return 0;
        }
        if (siren_dur == 30){
            return 1;
        }
        if (siren_dur == 60) {
            return 2;
        }
        // Any duration other than 15, 30 or 60 falls back to position 0, the same as 15 seconds.
        return 0;
    }
}
