package com.lorsatec.sdk.p2p.device.extend;

/**
 * Sensor setup requests. The sensor list is queried with command 180 and an 8-byte zero
 * payload; the device answers with SensorInfo records.
 */
public class Ex_IOCTRLSensorSetup
{
	public static final int LEN_HEAD = 8;

	public static byte[] getBytsForSensorList()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		return byts;
	}
}
