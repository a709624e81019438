package com.lorsatec.sdk.p2p.device.extend;

/**
 * The cloud serial number (command 168), 64 bytes: the Base64 text of the AES-encrypted serial
 * number at offset 0, NUL-padded. Longer input is cut to 64 bytes.
 */
public class Ex_IOCTRLSetCloudSnReq
{
	public static final int LEN_HEAD = 64;

	public static byte[] toBytes(byte[] sn)
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);

		System.arraycopy(sn, 0, byts, 0, Math.min(sn.length, LEN_HEAD));

		return byts;
	}
}
