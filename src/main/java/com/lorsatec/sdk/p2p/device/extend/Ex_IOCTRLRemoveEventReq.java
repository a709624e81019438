package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The payload of REMOVE_EVENT_REQ, 16 bytes:
 *
 * <pre>
 * channel    : offset 0,  4 bytes, little endian
 * event time : offset 4,  8 bytes, Ex_DayTime_t in UTC
 * event      : offset 12, 1 byte
 * status     : offset 13, 1 byte
 * reserved   : offset 14, 2 bytes
 * </pre>
 */
public class Ex_IOCTRLRemoveEventReq
{
	public static final int LEN_HEAD = 16;

	/**
	 * utcTime is epoch milliseconds. status keeps only its low byte.
	 */
	public static byte[] parseConent(int channel, long utcTime, byte event, int status)
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte) 0);

		System.arraycopy(Packet.intToByteArray_Little(channel), 0, byts, 0, 4);
		System.arraycopy(Ex_DayTime_t.parseContent(utcTime, true), 0, byts, 4, Ex_DayTime_t.LEN_HEAD);
		byts[12] = event;
		byts[13] = (byte) status;

		return byts;
	}
}
