package com.lorsatec.sdk.p2p.device.extend;

/**
 * The 16-byte head of an IO control packet (stream IO type 4), after the 4-byte AVStreamIOHead.
 * The payload follows it.
 *
 * <pre>
 * IO control type: offset 0, 2 bytes, little endian
 * data size      : offset 2, 2 bytes, little endian (payload bytes after this head)
 * xor key        : offset 4, 1 byte (the payload is XORed with it when AES is on)
 * reserved       : offset 5, 11 bytes
 * </pre>
 */
public class AVIOCtrlHead
{
	public static final int LEN_HEAD = 16;

	private int ioCtrlType = 0;
	private int dataSize = 0;
	private byte xorKey = 0;

	public AVIOCtrlHead()
	{
	}

	/**
	 * Reads the head from data at offset. Needs offset + 5 bytes.
	 */
	public void setData(byte[] data, int offset)
	{
		ioCtrlType = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
		dataSize = (data[offset + 2] & 0xFF) | ((data[offset + 3] & 0xFF) << 8);
		xorKey = data[offset + 4];
	}

	public int getIOCtrlType()
	{
		return ioCtrlType;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public byte getXorKey()
	{
		return xorKey;
	}
}
