/*
 * Models one sensor record exchanged with a device and answers capability questions from its type
 * code. getAddDevicesSetByte serialises the fields into a 32-byte add/set request. setData reads a
 * reply with a different layout and returns its connection byte. Building a request also rewrites
 * mEnable, which isSmartvestModeEnable later reads. Several capability checks return false for
 * every type.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

import java.util.Arrays;

/**
 * Class-Name: SensorInfo
 * <p>
 * represents the information of a single sensor
 *
 */
public class SensorInfo {
    /**
     * Written into bytes 0-3 of a request but never set by setData.
     */
    public int mIndex;
    public byte[] mSensorId;
    public byte mEnable;
    public byte mType;
    public byte mAlarm;
    public byte mNodeId;
    public byte mMisc;
    public byte mPosition;
    public String mSensorName;

    public final static byte TYPE_TAG                 = 25;   /*!< Wearable Tag */
    public final static byte TYPE_BUTTON              = 21;   /*!< NFC Tag/Button */
    public final static byte TYPE_PIR                 = 17;   /*!< PIR Type Sensor */
    public final static byte TYPE_MAGNETIC            = 16;   /*!< Magnetic Sensor */
    public final static byte TYPE_SMOKE_DETECTOR      = 55;   /*!< Smoke Detector */
    public final static byte TYPE_REMOTE              = 22;   /*!< Remote Controller */
    public final static byte TYPE_INDOOR_SIREN        = 37;   /*!< Indoor Siren */
    public final static byte TYPE_POWER_SWITCH        = 38;   /*!< Power plug switch */
    public final static byte TYPE_DOORCHIME           = 40;   /*!< RVDP Cap DoorChime */

    /**
     * Request record size: 14 fixed bytes plus up to 18 name bytes.
     */
    private final static int LEN_SENSORINFO = 32;

    /**
     * The ID buffer is allocated before reset fills it with zeros, and mIndex stays 0.
     */
    public SensorInfo() {
        mSensorId = new byte[4];
        reset();
    }

    private void reset() {
        Arrays.fill(mSensorId, (byte) 0x00);
        mEnable = 0;
        mType = 0;
        mAlarm = 0;
        mNodeId = 0;
        mMisc = 0;
        mPosition = 0;
        mSensorName = "";
    }

    /**
     * Copies the first four bytes of sensorId, so the array needs at least four; a longer one is
     * truncated.
     */
    public SensorInfo(int index, final byte[] sensorId, byte enable, byte type, byte alarm, byte nodeId,
                      byte misc, byte position, String sensorName) {
        this.mSensorId = new byte[4];
        System.arraycopy(sensorId, 0, this.mSensorId, 0, this.mSensorId.length);

        this.mIndex = index;
        this.mEnable = enable;
        this.mType = type;
        this.mAlarm = alarm;
        this.mNodeId = nodeId;
        this.mMisc = misc;
        this.mPosition = position;
        this.mSensorName = sensorName;
    }

    public boolean isEnable() {
        return mEnable != 0;
    }

    public boolean isSensorType() {
        // Remote controllers count as sensors here but are left out of isPTLocateSupported.
        if (mType == TYPE_MAGNETIC || mType == TYPE_PIR || mType == TYPE_REMOTE || mType == TYPE_SMOKE_DETECTOR)
            return true;
        else
            return false;
    }

    public boolean isPowerSwitchTriggerSupported() {
        return false;
    }

    public boolean isPowerSwitchLinkSupported() {
        if (mType == TYPE_POWER_SWITCH) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isPTLocateSupported() {
        if (mType == TYPE_MAGNETIC || mType == TYPE_PIR || mType == TYPE_SMOKE_DETECTOR) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAdjustVolumeSupported() {
        return false;
    }

    public boolean isMuteSoundSupported() {
        return false;
    }

    public boolean isSensorPowerControllerSupported() {
        return false;
    }

    public boolean isSirenTriggerSupported() {
        return false;
    }

    /**
     * Returns the position byte, not mIndex.
     */
    public int getindex(){
        return mPosition;
    }

    public void enablePosition(boolean enable) {
        this.mEnable = (byte) (enable ? 1 : 0);
    }

    // add/set sensor
    public byte[] getAddDevicesSetByte(boolean addOrSet, boolean isSmartvestModeEnable) {
        // Side effect: mEnable is overwritten here. A tag gets 0x11 when added with smartvest
        // mode, 0x01 when added otherwise, and 0x00 when not added. Other types get 0x01 or 0x00
        // from addOrSet alone.
        byte[] data = new byte[LEN_SENSORINFO];

        Arrays.fill(data, (byte) 0);

        if (mType == TYPE_TAG) {
            if (addOrSet == true) {
                if (isSmartvestModeEnable) {
                    mEnable = 0x11;
                } else {
                    mEnable = 0x01;
                }
            } else {
                mEnable = 0x00;
            }
        } else
            mEnable = (byte) (addOrSet == true ? 0x1 : 0x0);
        
        // The index goes little-endian in bytes 0-3 and the sensor ID in bytes 4-7, then the six
        // single-byte fields fill bytes 8-13.
        System.arraycopy(Packet.intToByteArray_Little(mIndex), 0, data, 0, 4);
        System.arraycopy(mSensorId, 0, data, 4, mSensorId.length);
        data[8] = mEnable;
        data[9] = mType;
        data[10] = mAlarm;
        data[11] = mNodeId;
        data[12] = mMisc;
        data[13] = mPosition;

        int sensorNameLength;
        // The cap counts characters, and that many bytes of the encoded name are copied. A
        // 25-character name sends its first 18 bytes, ending at byte 31.
        if (mSensorName.length() <= 18) {
            sensorNameLength = mSensorName.length();
        } else {
            sensorNameLength = 18;
        }
        System.arraycopy(mSensorName.getBytes(), 0, data, 14, sensorNameLength);
        DebugName.Debug(DebugName.SENSOR_INFO, "getAddDevicesSetByte",
                "SensorInfo" + "\n Type = " + Integer.toHexString(mType)
                        + "\n Enable = " + Integer.toHexString(mEnable)
                        + "\n Alarm = " + Integer.toHexString(mAlarm)
                        + "\n NodeId = " + Integer.toHexString(mNodeId)
                        + "\n Misc = " + Integer.toHexString(mMisc)
                        + "\n Position = " + Integer.toHexString(mPosition));
        return data;
    }

    public byte setData(byte[] data) {
        // The reply layout differs from the request: the ID is in bytes 0-3, then node, type,
        // misc, connection and enable in bytes 4-8, so at least nine bytes are needed. Index,
        // alarm, position and name are left unchanged.
        System.arraycopy(data, 0, mSensorId, 0, 4);

        mNodeId = (byte) (data[4] & 0xff);
        mType = (byte) (data[5] & 0xff);
        mMisc = (byte) (data[6] & 0xff);
        // The connection byte is only returned, not stored.
        byte conn = (byte) (data[7] & 0xff);
        mEnable = (byte) (data[8] & 0xff);
        DebugName.Debug(DebugName.SENSOR_INFO, "setData", "SensorInfo",
                "\n NodeId = " + Integer.toHexString(mNodeId)
                        + "\n Type = " + Integer.toHexString(mType)
                        + "\n Misc = " + Integer.toHexString(mMisc)
                        + "\n Enable = " + Integer.toHexString(mEnable));
        return conn;
    }

    public boolean isSmartvestModeSupported() {
        if (mType == TYPE_TAG)
            return true;
        else
            return false;
    }

    public boolean isSmartvestModeEnable() {
        // True only once a tag's mEnable holds 0x11, set either from a reply or by
        // getAddDevicesSetByte with smartvest mode on.
        if (mType == TYPE_TAG && mEnable == 0x11)
            return true;
        else
            return false;
    }

    /**
     * Returns the internal array, so writes by the caller change this sensor.
     */
    public byte[] getSensorId() {
        DebugName.Debug(DebugName.SENSOR_INFO, "getSensorId", "SensorInfo",
                "SensorId=" + Arrays.toString(this.mSensorId));
        return mSensorId;
    }

    public byte getNodeId() {
        DebugName.Debug(DebugName.SENSOR_INFO, "getNodeId", "SensorInfo",
                "NodeId=" + Integer.toHexString(this.mNodeId));
        return mNodeId;
    }

    public byte getSensorType() {
        DebugName.Debug(DebugName.SENSOR_INFO, "getSensorType", "SensorInfo",
                "Type=" + Integer.toHexString(this.mType));
        return mType;
    }
}
