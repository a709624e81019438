package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.general.Packet;

/**
 * The cloud service setting (command 164), 392 bytes:
 *
 * <pre>
 * service  : offset 0,   4 bytes, little endian (Ex_IOCTRLCloudStorage.CLOUD_*)
 * oAuth    : offset 4,   4 bytes, little endian
 * key0     : offset 8,   128 bytes, text, NUL-padded
 * key1     : offset 136, 128 bytes, text, NUL-padded
 * key2     : offset 264, 128 bytes, text, NUL-padded
 * </pre>
 * A key longer than 128 bytes is cut to 128.
 */
public class Ex_IOCTRLSetCloudServiceReq
{
	public static final int LEN_KEY = 128;
	public static final int LEN_HEAD = 8 + 3 * LEN_KEY;

	public static byte[] toBytes(int service, int oAuth, String key0, String key1, String key2)
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		System.arraycopy(Packet.intToByteArray_Little(service), 0, byts, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(oAuth), 0, byts, 4, 4);
		copyKey(key0, byts, 8);
		copyKey(key1, byts, 8 + LEN_KEY);
		copyKey(key2, byts, 8 + 2 * LEN_KEY);

		return byts;
	}

	private static void copyKey(String key, byte[] byts, int offset)
	{
		byte[] temp = key.getBytes();
		System.arraycopy(temp, 0, byts, offset, Math.min(temp.length, LEN_KEY));
	}
}
