package com.lorsatec.sdk.p2p.device.extend;

/**
 * The 16-byte head of an authentication packet (stream IO type 1), after the 4-byte
 * AVStreamIOHead. It has the same shape as AVIOCtrlHead, with the auth type (AuthType: 1 REQ,
 * 2 RESP, 3 OK, 4 FAILED) where an IO control packet has its type. The 16-byte challenge or key
 * follows it at offset 16.
 *
 * <pre>
 * auth type: offset 0, 2 bytes, little endian
 * data size: offset 2, 2 bytes, little endian (payload bytes after this head)
 * reserved : offset 4, 12 bytes
 * </pre>
 */
public class Ex_AuthHead
{
	public static final int LEN_HEAD = 16;

	private int authType = 0;
	private int dataSize = 0;

	public Ex_AuthHead()
	{
	}

	/**
	 * Reads the head from the first 4 bytes of data.
	 */
	public void setData(byte[] data)
	{
		authType = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
		dataSize = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
	}

	public int getAuthType()
	{
		return authType;
	}

	public int getDataSize()
	{
		return dataSize;
	}
}
