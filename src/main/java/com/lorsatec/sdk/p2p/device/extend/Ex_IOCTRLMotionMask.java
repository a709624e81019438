package com.lorsatec.sdk.p2p.device.extend;

/**
 * The motion mask: 10 bits, one per detection area, sent as the high 8 bits and the low 2 bits.
 * Set with command 160, queried with command 162. 8 bytes:
 *
 * <pre>
 * high 8 bits : offset 0, 1 byte (areas 1-8)
 * low 2 bits  : offset 1, 1 byte (areas 9-10 in bits 0-1)
 * reserved    : offset 2, 6 bytes
 * </pre>
 * The query payload is 8 zero bytes.
 */
public class Ex_IOCTRLMotionMask
{
	public static final int LEN_HEAD = 8;

	private int high8bit = 0;
	private int low2bit = 0;

	public void setMask(int high8bit, int low2bit)
	{
		this.high8bit = high8bit & 0xFF;
		this.low2bit = low2bit & 0x03;
	}

	public byte[] getByte()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		byts[0] = (byte) high8bit;
		byts[1] = (byte) low2bit;

		return byts;
	}

	public static byte[] getByteToQueryStatus()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		return byts;
	}
}
