package com.lorsatec.sdk.p2p.device.extend;

/**
 * The OV-series doorbell setting, request 230 and response 231, 8 bytes:
 *
 * <pre>
 * track    : offset 0, 1 byte (ringtone, from 1)
 * volume   : offset 1, 1 byte
 * reserved : offset 2, 6 bytes
 * </pre>
 */
public class Ex_IOCTRLOvDoorBellSetting
{
	public static final int LEN_HEAD = 8;

	public static class DoorBellSetting
	{
		public int track = 0;
		public int volume = 0;
	}

	public static byte[] getByte(int track, int volume)
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		byts[0] = (byte) track;
		byts[1] = (byte) volume;

		return byts;
	}

	/**
	 * Reads the setting from the first 2 bytes.
	 */
	public static DoorBellSetting setByte(byte[] byts)
	{
		DoorBellSetting setting = new DoorBellSetting();
		setting.track = byts[0] & 0xFF;
		setting.volume = byts[1] & 0xFF;
		return setting;
	}
}
