package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * Payloads that ask the device to play back, download or remove a recording.
 *
 * PLAYBACK_CONTROL_REQ (parseConent), 24 bytes:
 * <pre>
 * channel    : offset 0,  4 bytes, little endian
 * param      : offset 4,  4 bytes, little endian (P2PDev sends the channel again)
 * command    : offset 8,  4 bytes, little endian (0 start, 3 stop, 16 download, 19 cancel download)
 * event time : offset 12, 8 bytes, Ex_DayTime_t in UTC
 * reserved   : offset 20, 4 bytes
 * </pre>
 *
 * OV-series DOWNLOAD_EVENT_REQ / REMOVE_EVENT_REQ (parseSensorConent), 16 bytes:
 * <pre>
 * channel      : offset 0,  4 bytes, little endian
 * event time   : offset 4,  8 bytes, Ex_DayTime_t in the default (local) time zone, as the
 *                OV-series event list carries it
 * event type   : offset 12, 1 byte
 * photo number : offset 13, 1 byte
 * reserved     : offset 14, 2 bytes
 * </pre>
 */
public class Ex_IOCTRLPlayRecord
{
	public static final int LEN_HEAD = 24;
	public static final int LEN_SENSOR_HEAD = 16;

	/**
	 * utcTime is epoch milliseconds.
	 */
	public static byte[] parseConent(int channel, int param, int command, long utcTime)
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte) 0);

		System.arraycopy(Packet.intToByteArray_Little(channel), 0, byts, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(param), 0, byts, 4, 4);
		System.arraycopy(Packet.intToByteArray_Little(command), 0, byts, 8, 4);
		System.arraycopy(Ex_DayTime_t.parseContent(utcTime, true), 0, byts, 12, Ex_DayTime_t.LEN_HEAD);

		return byts;
	}

	/**
	 * utcTime is epoch milliseconds. eventType and photoNumber keep only their low byte.
	 */
	public static byte[] parseSensorConent(int channel, long utcTime, int eventType, int photoNumber)
	{
		byte[] byts = new byte[LEN_SENSOR_HEAD];
		java.util.Arrays.fill(byts, (byte) 0);

		System.arraycopy(Packet.intToByteArray_Little(channel), 0, byts, 0, 4);
		System.arraycopy(Ex_DayTime_t.parseContent(utcTime, false), 0, byts, 4, Ex_DayTime_t.LEN_HEAD);
		byts[12] = (byte) eventType;
		byts[13] = (byte) photoNumber;

		return byts;
	}
}
