package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The payload of LIST_EVENT_REQ, 24 bytes:
 *
 * <pre>
 * channel    : offset 0,  4 bytes, little endian
 * start time : offset 4,  8 bytes, Ex_DayTime_t in UTC
 * end time   : offset 12, 8 bytes, Ex_DayTime_t in UTC
 * event      : offset 20, 1 byte (event type, 0 all)
 * status     : offset 21, 1 byte
 * reserved   : offset 22, 2 bytes
 * </pre>
 */
public class Ex_IOCTRLListEventReq
{
	public static final int LEN_HEAD = 24;

	/**
	 * startTime and endTime are epoch milliseconds.
	 */
	public static byte[] parseConent(int channel, long startTime, long endTime, byte event, byte status)
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte) 0);

		System.arraycopy(Packet.intToByteArray_Little(channel), 0, byts, 0, 4);
		System.arraycopy(Ex_DayTime_t.parseContent(startTime, true), 0, byts, 4, Ex_DayTime_t.LEN_HEAD);
		System.arraycopy(Ex_DayTime_t.parseContent(endTime, true), 0, byts, 12, Ex_DayTime_t.LEN_HEAD);
		byts[20] = event;
		byts[21] = status;

		return byts;
	}
}
