package com.lorsatec.sdk.p2p.device.extend;

/**
 * The time stamp drawn on the video. Set with command 112, queried with command 114. 8 bytes:
 *
 * <pre>
 * auto time : offset 0, 1 byte (1 the device keeps its clock in sync)
 * time zone : offset 1, 1 byte, signed
 * date mode : offset 2, 1 byte
 * time mode : offset 3, 1 byte
 * language  : offset 4, 1 byte
 * reserved  : offset 5, 3 bytes
 * </pre>
 * The query payload is 8 zero bytes.
 */
public class Ex_IOCTRLTimestamp
{
	public static final int LEN_HEAD = 8;

	private boolean isAutoTime = false;
	private int timeZone = 0;
	private int dateMode = 0;
	private int timeMode = 0;
	private int language = 0;

	public Ex_IOCTRLTimestamp(boolean isAutoTime, int timeZone, int dateMode, int timeMode, int language)
	{
		this.isAutoTime = isAutoTime;
		this.timeZone = timeZone;
		this.dateMode = dateMode;
		this.timeMode = timeMode;
		this.language = language;
	}

	public byte[] getBytes()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		byts[0] = (byte) (isAutoTime ? 1 : 0);
		byts[1] = (byte) timeZone;
		byts[2] = (byte) dateMode;
		byts[3] = (byte) timeMode;
		byts[4] = (byte) language;

		return byts;
	}

	public static byte[] getByteToQueryStatus()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		return byts;
	}
}
