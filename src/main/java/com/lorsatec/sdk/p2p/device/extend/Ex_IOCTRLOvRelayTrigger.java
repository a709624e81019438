package com.lorsatec.sdk.p2p.device.extend;

/**
 * The OV-series relay trigger times, request 254 and response 255, 8 bytes:
 *
 * <pre>
 * relay1   : offset 0, 1 byte, seconds (door lock 1)
 * relay2   : offset 1, 1 byte, seconds (door lock 2)
 * relay3   : offset 2, 1 byte, seconds (doorbell)
 * reserved : offset 3, 5 bytes
 * </pre>
 */
public class Ex_IOCTRLOvRelayTrigger
{
	public static final int LEN_HEAD = 8;

	public static class RelayTrigger
	{
		public int relay1 = 0;
		public int relay2 = 0;
		public int relay3 = 0;
	}

	public static byte[] getByte(int relay1, int relay2, int relay3)
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		byts[0] = (byte) relay1;
		byts[1] = (byte) relay2;
		byts[2] = (byte) relay3;

		return byts;
	}

	/**
	 * Reads the times from the first 3 bytes.
	 */
	public static RelayTrigger setByte(byte[] byts)
	{
		RelayTrigger trigger = new RelayTrigger();
		trigger.relay1 = byts[0] & 0xFF;
		trigger.relay2 = byts[1] & 0xFF;
		trigger.relay3 = byts[2] & 0xFF;
		return trigger;
	}
}
