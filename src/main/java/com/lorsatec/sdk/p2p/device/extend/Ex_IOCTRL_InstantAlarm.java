package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Class-Name: Ex_IOCTRL_InstantAlarm
 * <p>
 * this class is used to represent the Instant Alarm information which is send
 * by the device related to the specific channel
 *
 */
public class Ex_IOCTRL_InstantAlarm {

    /**
     * <b>Instant Alarming Switch Control</b>
     */
    public final static int SIREN_SING = 0xD4;
    public final static int SIREN_GET_STATUS_REQ = 0xD5;
    public final static int SIREN_GET_STATUS_RESP = 0xD6;
    public static final int LEN_HEAD = 24;
    public static final int    EVENT_NOTIFY                 = 0x0c;//12
    /*! state of the siren */
    public static final byte SIREN_START = 0x41;//65
    public static final byte SIREN_STOP= 0x42;//66

    /**
     * The type <code>int</code> <br/>
     * represent "the status of the instant alarm, is alarm or not"
     */
    private int mInstantAlarmStatus;

    /**
     * These are the values returned by setStop and setStart. 1 matches the status that isAlarming
     * tests for.
     */
    private final int mAlarmStop = 0;
    private final int mAlarmStart = 1;

    private int channel;
    /*! event condition */
    private int eventType;

    private Ex_DayTime_t eventTime;
    private byte[] stUTCTime = new byte[8];
    private int utcSec;

    private byte sensorType;   /*!< sensor type */

    /**
     * Constructor of this class
     */
    public Ex_IOCTRL_InstantAlarm() {
        this.channel = 0;
        this.eventType = 0;
        this.stUTCTime = new byte[8];

        this.utcSec = 0;
        this.sensorType = 0;

    }

    /**
     * this function is used to reset the command attribute
     */
    public void reset() {
        this.mInstantAlarmStatus = 0x00;
    }

    /**
     * this function is used to get the specific data and set it to this class <br/>
     * i.e. this class will represent the data send by the device
     *
     * @param data <code>byte[]</code> <br/>
     *             the data which will be used to set with this class <br/>
     *             i.e. this class will represent the data send by the device
     */
    public void setData(byte[] data) {
        // Only the first byte is read, and it is sign-extended. isAlarming is true only when it is
        // exactly 1.
        this.mInstantAlarmStatus = (int) data[0];
    }

    /**
     * this function is used to check whether the instant alarm is sounding
     *
     * @return <code>boolean</code> <br/>
     * true/false
     */
    public boolean isAlarming() {
        if (this.mInstantAlarmStatus == 0x01)
            return true;
        else
            return false;
    }

    /**
     * True only when the last notification carried a siren start or stop event. Any other event
     * type gives false.
     */
    public boolean isActivated() {
        if (eventType == SIREN_START || eventType == SIREN_STOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs at least 8 bytes: a little-endian channel at 0 and the event type at 4. Only
     * SIREN_START and SIREN_STOP change the alarm status. Other event types leave it as it was, so
     * isAlarming keeps reporting the earlier state.
     */
    public void setData_BeNotified(byte[] data) {
        channel            = Packet.byteArrayToInt_Little(data,  0);
        eventType          = Packet.byteArrayToInt_Little(data,  4);
        if(eventType == SIREN_START)
            mInstantAlarmStatus = 1;
        else if(eventType == SIREN_STOP) {
            mInstantAlarmStatus = 0;
        }
    }

    /**
     * Returns a status code instead of changing any state. setStop works the same way.
     */
    public int setStart() {
        return this.mAlarmStart;
    }

    public int setStop() {
        return this.mAlarmStop;
    }
}
